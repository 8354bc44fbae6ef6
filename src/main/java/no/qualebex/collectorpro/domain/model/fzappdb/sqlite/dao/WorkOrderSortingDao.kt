/*
 * Keeps one sort choice per function type in the WorkOrderSorting table: the field to sort by and
 * the sort order. upsertSortedByValue writes it and getSortedByValue reads it back.
 * hasActiveSortOrder tells whether a stored choice differs from the zero default.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

object WorkOrderSortingDao {
    const val DB_WORK_ORDER_SORTING_TABLE = "WorkOrderSorting"
    const val DB_WORK_ORDER_SORTING_FUNCTION_TYPE = "FunctionType"
    const val DB_WORK_ORDER_SORTING_SORTED_BY_ID = "SortedById"
    const val DB_WORK_ORDER_SORTING_SORT_ORDER = "SortOrder"
    /**
     * CONFLICT_REPLACE deletes any row that clashes on a unique constraint before inserting. The
     * Long row id, or -1 on failure, is narrowed to Int.
     */
    fun upsertSortedByValue(db: SQLiteDatabase, functionType: Int, sortById: Int, sortOrder: Int): Int {
        val values = ContentValues().apply {
            put(DB_WORK_ORDER_SORTING_FUNCTION_TYPE, functionType)
            put(DB_WORK_ORDER_SORTING_SORTED_BY_ID, sortById)
            put(DB_WORK_ORDER_SORTING_SORT_ORDER, sortOrder)
        }
        return db.insertWithOnConflict(
            DB_WORK_ORDER_SORTING_TABLE,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        ).toInt()
    }

    fun getSortedByValue(db: SQLiteDatabase, functionType: Int): Pair<Int, Int> {
        db.query(
            DB_WORK_ORDER_SORTING_TABLE,
            arrayOf(DB_WORK_ORDER_SORTING_SORTED_BY_ID, DB_WORK_ORDER_SORTING_SORT_ORDER),
            "$DB_WORK_ORDER_SORTING_FUNCTION_TYPE = $functionType",
            null, null, null, null
        ).use {
            // Only the first matching row is read. With no row the result is (0, 0), the same as a
            // stored pair of zeros.
            return if (it != null && it.moveToFirst()) {
                val sortedId = it.getInt(it.getColumnIndexOrThrow(DB_WORK_ORDER_SORTING_SORTED_BY_ID))
                val sortOrder = it.getInt(it.getColumnIndexOrThrow(DB_WORK_ORDER_SORTING_SORT_ORDER))
                Pair(sortedId, sortOrder)
            } else {
                Pair(0, 0)
            }
        }
    }

    fun hasActiveSortOrder(db: SQLiteDatabase, functionType: Int): Boolean {
        val sortingInfo = db.query(
            DB_WORK_ORDER_SORTING_TABLE,
            arrayOf(DB_WORK_ORDER_SORTING_SORTED_BY_ID, DB_WORK_ORDER_SORTING_SORT_ORDER),
            "$DB_WORK_ORDER_SORTING_FUNCTION_TYPE = $functionType",
            null, null, null, null
        ).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                val sortedId = cursor.getInt(cursor.getColumnIndexOrThrow(DB_WORK_ORDER_SORTING_SORTED_BY_ID))
                val sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow(DB_WORK_ORDER_SORTING_SORT_ORDER))
                Pair(sortedId, sortOrder)
            } else {
                null
            }
        }
        // A missing row and a stored (0, 0) both count as no sort order, so (0, 1) is active but
        // (0, 0) is not.
        return sortingInfo != null && (sortingInfo.first != 0 || sortingInfo.second != 0)
    }
}

/*
 * Stores and reads work order filter values per function type in the WorkOrderFilter table, one
 * value per data field. upsertFilterValue writes a value and getFilterValue reads it back.
 * getCurrentDateFilterFromToValue builds on getFilterValue to split a comma-joined from/to pair.
 * hasActiveFilters checks whether any stored value for a function type counts as set.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

object WorkOrderFilterDao {
    const val DB_WORK_ORDER_FILTER_TABLE = "WorkOrderFilter"
    const val DB_WORK_ORDER_FILTER_FUNCTION_TYPE = "FunctionType"
    const val DB_WORK_ORDER_FILTER_DATA_FIELD_ID = "DataFieldId"
    const val DB_WORK_ORDER_FILTER_FILTER_VALUE = "FilterValue"

    /**
     * Inserts with CONFLICT_REPLACE, so a row that clashes on a unique constraint is deleted and
     * replaced. The Long row id, or -1 on failure, is narrowed to Int.
     */
    fun upsertFilterValue(db: SQLiteDatabase, functionType: Int, dataFieldId: Int, filterValue: String?) :Int{
        val values = ContentValues().apply {
            put(DB_WORK_ORDER_FILTER_FUNCTION_TYPE, functionType)
            put(DB_WORK_ORDER_FILTER_DATA_FIELD_ID, dataFieldId)
            put(DB_WORK_ORDER_FILTER_FILTER_VALUE, filterValue)
        }
        return db.insertWithOnConflict(
            DB_WORK_ORDER_FILTER_TABLE,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        ).toInt()
    }

    fun getFilterValue(db: SQLiteDatabase, functionType: Int, dataFieldId: Int): String? {
        db.query(
            DB_WORK_ORDER_FILTER_TABLE,
            arrayOf(DB_WORK_ORDER_FILTER_FILTER_VALUE),
            "$DB_WORK_ORDER_FILTER_FUNCTION_TYPE = $functionType AND $DB_WORK_ORDER_FILTER_DATA_FIELD_ID = $dataFieldId",
            null, null, null, null
        ).use {
            if (it.moveToFirst()) {
                return it.getString(it.getColumnIndexOrThrow(DB_WORK_ORDER_FILTER_FILTER_VALUE))
            }
            return null
        }
    }

    /**
     * Only values that are non-null, not empty and not a lone comma are counted, and only for data
     * fields listed in MobileDataFieldSetting.
     */
    fun hasActiveFilters(db: SQLiteDatabase, functionType: Int): Boolean {
        val count = db.query(
            DB_WORK_ORDER_FILTER_TABLE,
            arrayOf(DB_WORK_ORDER_FILTER_FILTER_VALUE),
            "$DB_WORK_ORDER_FILTER_FUNCTION_TYPE = $functionType AND $DB_WORK_ORDER_FILTER_DATA_FIELD_ID IN (SELECT DataFieldId FROM MobileDataFieldSetting) AND $DB_WORK_ORDER_FILTER_FILTER_VALUE IS NOT NULL AND $DB_WORK_ORDER_FILTER_FILTER_VALUE != '' AND $DB_WORK_ORDER_FILTER_FILTER_VALUE != ','",
            null, null, null, null
        ).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                cursor.count
            } else {
                0
            }
        }
        return count > 0
    }

    fun getCurrentDateFilterFromToValue(db: SQLiteDatabase, functionNameId: Int, filterType:Int): Pair<String, String> {
        val filterValue = getFilterValue(db, functionNameId, filterType)
        val filterFromToValue = filterValue?.split(",")
        var toDateValue = ""
        var fromDateValue = ""

        // The value is split on commas. "a,b" gives ("a", "b"), "a" gives ("a", ""), and a null
        // value gives ("", ""). With three or more parts only the first is kept, as the from
        // value.
        if (!filterFromToValue.isNullOrEmpty()) {
            fromDateValue = filterFromToValue[0]
           if(filterFromToValue.size == 2)  toDateValue = filterFromToValue[1]
        }
        return Pair(fromDateValue, toDateValue)
    }

}

/*
 * Finds which of six fixed data field ids are marked IsFilterBy = 1 in MobileDataFieldSetting for
 * one function, and returns them as a set. functionId is written into the selection as a number.
 * The same six ids are filtered in the SQL and again by a when over each returned id.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import no.qualebex.collectorpro.domain.logging.LogUtility

object MobileDataFieldSettingDao {

    const val DB_MOBILE_DATA_FIELD_SETTING_TABLE = "MobileDataFieldSetting"
    private const val DB_MOBILE_DATA_FIELD_SETTING_FUNCTION_ID = "FunctionId"
    const val DB_MOBILE_DATA_FIELD_SETTING_DATA_FIELD_ID = "DataFieldId"
    private const val DB_MOBILE_DATA_FIELD_SETTING_IS_FILTER_BY = "IsFilterBy"


    /**
     * Retrieves the filter data fields allowed for a function id
     *
     * @param db , the database
     * @param functionId , the function id
     * @param tag , the tag for logging
     * @return the set of filter data field ids allowed for the function id
     */
    fun getFilterTypesForFunctionId(db: SQLiteDatabase,
                                    functionId: Int,
                                    tag: String
    ): Set<Int> {
        // LinkedHashSet drops repeats and keeps first-seen order, so rows -1001, -1006, -1001 give
        // {-1001, -1006}. With no ORDER BY, that order is whatever SQLite returns.
        val filterDataFields: MutableSet<Int> = LinkedHashSet()
        var cursor: Cursor? = null
        try {
            // Only the built-in data fields -1006, -1001, -1000, -1004, -1012 and -1013 can be filtered by
            cursor = db.query(
                DB_MOBILE_DATA_FIELD_SETTING_TABLE,
                arrayOf(DB_MOBILE_DATA_FIELD_SETTING_DATA_FIELD_ID),
                DB_MOBILE_DATA_FIELD_SETTING_FUNCTION_ID + " = " + functionId + " AND " +
                        DB_MOBILE_DATA_FIELD_SETTING_IS_FILTER_BY + " = 1" + " AND " +
                        "(" + DB_MOBILE_DATA_FIELD_SETTING_DATA_FIELD_ID + " = " + -1006 + " OR " +
                        DB_MOBILE_DATA_FIELD_SETTING_DATA_FIELD_ID + " = " + -1001 + " OR " +
                        DB_MOBILE_DATA_FIELD_SETTING_DATA_FIELD_ID + " = " + -1000 + " OR " +
                        DB_MOBILE_DATA_FIELD_SETTING_DATA_FIELD_ID + " = " + -1004 + " OR " +
                        DB_MOBILE_DATA_FIELD_SETTING_DATA_FIELD_ID + " = " + -1012 + " OR " +
                        DB_MOBILE_DATA_FIELD_SETTING_DATA_FIELD_ID + " = " + -1013 + ")",
                null, null, null, null
            )
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val dataFieldId = cursor.getInt(
                        cursor.getColumnIndexOrThrow(
                            DB_MOBILE_DATA_FIELD_SETTING_DATA_FIELD_ID
                        )
                    )
                    // Repeats the six ids of the selection. The when has no other branch, so an id
                    // outside them is not added.
                    when (dataFieldId) {
                        -1013 -> filterDataFields.add(-1013)
                        -1012 -> filterDataFields.add(-1012)
                        -1006 -> filterDataFields.add(-1006)
                        -1004 -> filterDataFields.add(-1004)
                        -1001 -> filterDataFields.add(-1001)
                        -1000 -> filterDataFields.add(-1000)
                    }
                } while (cursor.moveToNext())
                cursor.moveToFirst()
            }
        } catch (sQLiteException: SQLiteException) {
            // On error, the ids gathered so far are returned (possibly an empty set), and the
            // cursor is still closed in finally.
            LogUtility.e(tag, sQLiteException)
        } finally {
            cursor?.close()
        }
        return filterDataFields
    }
}

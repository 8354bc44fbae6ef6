/*
 * Reads the CompanyUserDefaultFieldData rows of one form and returns them as an open cursor that
 * the caller must close. If SQLite throws, the error is logged under the caller's tag and null is
 * returned.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import no.qualebex.collectorpro.domain.logging.LogUtility

object CompanyUserDefaultFieldDataDao {
    /* Table: 'CompanyUserDefaultFieldData' */
    private const val DB_DEFAULT_DATA_TABLE = "CompanyUserDefaultFieldData"
    const val DB_DEFAULT_DATA_DATA_FIELD_ID = "DataFieldId"
    private const val DB_DEFAULT_DATA_FORM_ID = "FormId"
    const val DB_DEFAULT_DATA_VALUE = "Value"

    fun getDefaultData(
        db: SQLiteDatabase,
        tag: String,
        formId: Int
    ): Cursor? {
        val cursor: Cursor?
        try {
            // The form id is joined straight into the selection. All columns come back, and since
            // no orderBy is passed the rows are not sorted.
            cursor = db.query(
                DB_DEFAULT_DATA_TABLE,
                null, DB_DEFAULT_DATA_FORM_ID + "=" + formId, null, null, null,
                null)
        } catch (ex: SQLiteException) {
            LogUtility.e(tag, ex)
            return null
        }

        return cursor
    }
}

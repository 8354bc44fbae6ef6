/*
 * Lists counties from the County table as a cursor holding only id, number and name. It keeps just
 * rows with Version 2; a query failure is logged under the caller's tag and returns null.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import kotlin.jvm.JvmStatic
import no.qualebex.collectorpro.domain.logging.LogUtility

object CountyDao {
    /* Table: 'County' */
    const val DB_COUNTY_TABLE = "County"
    private const val DB_COUNTY_ID = "_id"
    const val DB_NUMBER = "Number"
    private const val DB_COUNTY_NAME = "Name"
    const val DB_VERSION = "Version"

    @JvmStatic
    fun getCounties(db: SQLiteDatabase, tag: String): Cursor? {
        val cursor: Cursor?
        try {
            // Rows with _id 30, 38 or 54 are always left out by this fixed filter, even when their
            // Version is 2.
            cursor = db.query(
                DB_COUNTY_TABLE,
                arrayOf(DB_COUNTY_ID, DB_NUMBER, DB_COUNTY_NAME),
                "$DB_VERSION = 2 AND $DB_COUNTY_ID NOT IN (30, 38, 54)",
                null, null, null, null)
        } catch (ex: SQLiteException) {
            LogUtility.e(tag, ex)
            return null
        }

        return cursor
    }
}

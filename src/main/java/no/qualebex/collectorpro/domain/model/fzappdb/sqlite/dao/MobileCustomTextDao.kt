package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao

import android.database.Cursor
import android.database.CursorIndexOutOfBoundsException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import kotlin.jvm.JvmStatic

import no.qualebex.collectorpro.domain.logging.LogUtility

object MobileCustomTextDao {
    private const val DB_MOBILE_CUSTOM_TEXT_TABLE = "MobileCustomText"
    private const val DB_MOBILE_CUSTOM_TEXT_VALUE = "Value"
    private const val DB_MOBILE_CUSTOM_TEXT_KEY = "key"

    /**
     * Retrieves the text from SQLite database for a particular key
     * @param key, the text key, matched case-insensitively
     * @param db, the database
     * @param tag, the tag for logging
     * @return the text, or null if not found
     */
    @JvmStatic
    fun getTextFromDb(key: String, db: SQLiteDatabase, tag: String): String? {
        var text: String? = null
        var cursor: Cursor? = null
        try {
            // NOCASE folds only ASCII letters, so "Title" matches "title" but other letters must
            // match in case. If several keys differ only in case, the first row returned is used.
            val query = ("SELECT * FROM " + DB_MOBILE_CUSTOM_TEXT_TABLE + " WHERE " +
                    DB_MOBILE_CUSTOM_TEXT_KEY + "=?" + " COLLATE NOCASE ")
            cursor = db.rawQuery(query, arrayOf(key))
            // Returns null both when the key is missing and when the query fails.
            if (cursor.moveToFirst()) {
                text = cursor.getString(cursor.getColumnIndexOrThrow(DB_MOBILE_CUSTOM_TEXT_VALUE))
            }
        }catch (sQLiteException: SQLiteException) {
            LogUtility.e(tag, sQLiteException)
        } catch (indexOutOfBoundsException: CursorIndexOutOfBoundsException) {
            LogUtility.e(tag, indexOutOfBoundsException)
        }finally {
            cursor?.close()
        }
        return text
    }
}

/*
 * Queries the DataFieldAttribute table, where each row links a data field to a numeric attribute
 * key and a Value. getAttributes and getAttribute return open cursors that the caller must close.
 * oneOrMoreFieldsHasAttribute and getFormIdForDataField read their cursor and close it themselves,
 * and getFormIdForDataField is built on getAttribute. SQLite errors are logged under the caller's
 * tag and become null or false.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import no.qualebex.collectorpro.domain.logging.LogUtility

object DataFieldAttributeDao {
    /* Table: 'DataFieldAttribute' */
    private const val DB_DATA_FIELD_ATTRIBUTE_TABLE = "DataFieldAttribute"
    const val DB_DATA_FIELD_ATTRIBUTE_KEY = "DataFieldAttributeKey"
    const val DB_DATA_FIELD_ATTRIBUTE_VALUE = "Value"


    fun getAttributes(
        ignoreAttributes: IntArray?,
        dataFieldId: Int,
        db: SQLiteDatabase,
        tag: String
    ): Cursor? {
        // Each ignored key adds a clause, so [3, 7] gives " AND DataFieldAttributeKey != 3 AND
        // DataFieldAttributeKey != 7". A null or empty array adds nothing, so every attribute of
        // the field is returned.
        val sbIgnore = if(ignoreAttributes != null) {
            StringBuilder()
                .also { sb ->
                    for (attributeKey in ignoreAttributes) {
                        sb.append(" AND ").append(DB_DATA_FIELD_ATTRIBUTE_KEY).append(" != ").append(attributeKey)
                    }
                }
        } else {
            StringBuilder()
        }

        val cursor: Cursor?
        try {
            cursor = db.query(
                DB_DATA_FIELD_ATTRIBUTE_TABLE, null,
                "DataFieldId= '" + dataFieldId + "'" + sbIgnore,
                null, null, null, null)
        } catch (ex: SQLiteException) {
            LogUtility.e(tag, ex)
            return null
        }

        return cursor
    }

    fun getAttribute(
        dataFieldId: Int,
        attributeKey: Int,
        db: SQLiteDatabase,
        tag: String
    ): Cursor? {
        val cursor: Cursor?
        try {
            cursor = db.query(
                DB_DATA_FIELD_ATTRIBUTE_TABLE, null,
                "DataFieldId='$dataFieldId' AND $DB_DATA_FIELD_ATTRIBUTE_KEY=$attributeKey",
                null, null, null, null)
        } catch (ex: SQLiteException) {
            LogUtility.e(tag, ex)
            return null
        }

        return cursor
    }

    fun oneOrMoreFieldsHasAttribute(
        dataFieldIdList: List<Int>,
        attributeKey: Int,
        db: SQLiteDatabase,
        tag: String
    ): Boolean {
        val cursor: Cursor?
        try {
            // joinToString separates ids with ", ", so [4, 9] gives "DataFieldId IN (4, 9)" and an
            // empty list gives "IN ()".
            cursor = db.query(
                DB_DATA_FIELD_ATTRIBUTE_TABLE,
                arrayOf(DB_DATA_FIELD_ATTRIBUTE_VALUE),
                "DataFieldId IN (" + dataFieldIdList.joinToString() + ") AND " + DB_DATA_FIELD_ATTRIBUTE_KEY + "=" + attributeKey,
                null, null, null, null)
        } catch (ex: SQLiteException) {
            LogUtility.e(tag, ex)
            return false
        }

        var isExist = false

        // Only a Value of exactly 1 counts; the scan stops at the first such row. Rows with 0 or
        // any other value leave the result false.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val attrValue = cursor.getInt(cursor.getColumnIndexOrThrow(DB_DATA_FIELD_ATTRIBUTE_VALUE))
                if (attrValue == 1) {
                    isExist = true
                    break
                }
            } while (cursor.moveToNext())
        }

        if (cursor != null) {
            cursor.close()
        }

        return isExist
    }

    fun getFormIdForDataField(db: SQLiteDatabase, fieldId: Int, tag: String): Int? {
        var formId: Int? = null

        // Attribute key 12 holds the form id of the data field
        val cursor = getAttribute(fieldId, 12, db, tag)
        // Only the first matching row is read. If no row matches or the query failed, null is
        // returned.
        if (cursor != null && cursor.moveToFirst()) {
            formId = cursor.getInt(cursor.getColumnIndexOrThrow(DB_DATA_FIELD_ATTRIBUTE_VALUE))
        }
        cursor?.close()

        return formId
    }
}

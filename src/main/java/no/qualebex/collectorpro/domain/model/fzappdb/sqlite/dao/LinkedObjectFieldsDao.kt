package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import no.qualebex.collectorpro.domain.logging.LogUtility

object LinkedObjectFieldsDao {

    private const val DB_LINKED_OBJECT_FIELDS_TABLE = "LinkedObjectFields"
    private const val DB_OBJECT_FIELD_ID = "ObjectFieldId"
    private const val DB_LINKED_OBJECT_FIELD_ID = "LinkedObjectFieldId"


    /**
     * Retrieves the linked object fields id list for a particular object field id
     * @param objectFieldId, the object field id
     * @param db, the database
     * @param tag, the tag for logging
     * @return the linked object field id list
     */
    fun getLinkedObjectFieldIdList(
        objectFieldId: Int,
        db: SQLiteDatabase,
        tag: String
    ): List<Int> {
        // Collects the LinkedObjectFieldId of every row for objectFieldId, in cursor order. The
        // list is empty when nothing matches or the query fails, and the cursor is always closed.
        val objectIds: MutableList<Int> = ArrayList()
        var cursor: Cursor? = null
        try {
            cursor = db.query(
                DB_LINKED_OBJECT_FIELDS_TABLE,
                arrayOf(DB_LINKED_OBJECT_FIELD_ID),
                "$DB_OBJECT_FIELD_ID = $objectFieldId",
                null, null,
                null, null
            )
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val objectId =
                        cursor.getInt(cursor.getColumnIndexOrThrow(DB_LINKED_OBJECT_FIELD_ID))
                    objectIds.add(objectId)
                } while (cursor.moveToNext())
                cursor.moveToFirst()
            }
        } catch (sQLiteException: SQLiteException) {
            LogUtility.e(tag, sQLiteException)
        } finally {
            cursor?.close()
        }
        return objectIds
    }
}

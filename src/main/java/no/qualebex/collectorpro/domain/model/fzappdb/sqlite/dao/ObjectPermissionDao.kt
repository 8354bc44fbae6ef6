package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import no.qualebex.collectorpro.domain.logging.LogUtility

object ObjectPermissionDao {


    private const val DB_OBJECT_PERMISSION_TABLE = "ObjectPermission"
    private const val DB_OBJECT_PERMISSION_ID = "_id"
    private const val DB_OBJECT_PERMISSION_CategoryId = "ObjectCategoryId"
    private const val DB_OBJECT_PERMISSION_ObjectTypeId = "ObjectTypeId"
    private const val DB_OBJECT_PERMISSION_PERMISSION_VALUE = "PermissionValue"


    /**
     * Checks the read permission of an object type
     * @param categoryId, the category id of the object type
     * @param objectTypeId, the object type id
     * @param db, the database
     * @param tag, the tag for logging
     * @return true, if permissions exists
     */
    fun objectTypeHasReadPermission(
        categoryId: Int,
        objectTypeId: Int,
        db: SQLiteDatabase,
        tag: String
    ): Boolean {
        // Returns false both when no row grants read and when the query fails, so callers cannot
        // tell the two apart.
        var cursor: Cursor? = null
        return try {
            // Bit 1 of the permission value is the read permission
            cursor = db.rawQuery(
                "SELECT $DB_OBJECT_PERMISSION_ID FROM $DB_OBJECT_PERMISSION_TABLE WHERE $DB_OBJECT_PERMISSION_CategoryId = $categoryId AND $DB_OBJECT_PERMISSION_ObjectTypeId = $objectTypeId AND $DB_OBJECT_PERMISSION_PERMISSION_VALUE & 1 > 0",
                null
            )
            // One matching row is enough. In SQLite & binds tighter than >, so the test is
            // (PermissionValue & 1) > 0: a value of 5 passes and 6 fails.
            cursor.count > 0
        } catch (sQLiteException: SQLiteException) {
            LogUtility.e(tag, sQLiteException)
            false
        } finally {
            cursor?.close()
        }
    }


    /**
     * Checks the read permission of a collection
     * @param categoryId, the category id of the object type
     * @param db, the database
     * @param tag, the tag for logging
     * @return true, if permissions exists
     */
    fun hasCollectionReadPermission(categoryId : Int,db: SQLiteDatabase, tag: String): Boolean {
        // Permissions for the object category (collection object type id = 0)
        return objectTypeHasReadPermission(categoryId, 0, db, tag)
    }


    /**
     * Lists the object types in categoryId whose PermissionValue has bit 1 set, one entry per
     * matching row. ObjectTypeId 0, the collection itself, is included when it grants read. On
     * failure the list is empty or holds only the ids read before it.
     */
    fun objectTypesWithReadPermissions(categoryId : Int, db: SQLiteDatabase, tag: String): List<Int> {
        val list: MutableList<Int> = ArrayList()
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(
                "SELECT $DB_OBJECT_PERMISSION_ObjectTypeId FROM $DB_OBJECT_PERMISSION_TABLE WHERE $DB_OBJECT_PERMISSION_CategoryId = $categoryId AND $DB_OBJECT_PERMISSION_PERMISSION_VALUE & 1 > 0",
                null
            )
            while (cursor.moveToNext()) {
                val objectTypeId = cursor.getInt(cursor.getColumnIndexOrThrow(DB_OBJECT_PERMISSION_ObjectTypeId))
                list.add(objectTypeId)
            }
        } catch (sQLiteException: SQLiteException) {
            LogUtility.e(tag, sQLiteException)
        } finally {
            cursor?.close()
        }
        return list
    }
}

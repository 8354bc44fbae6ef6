/*
 * Reads list items of data fields from the DataFieldListItem table, along with the
 * DataFieldRestriction table that limits which items are offered. Most methods run one query and
 * hand the open Cursor to the caller, who must close it. If SQLite throws, the exception is logged
 * under the given tag and null is returned. getDataFieldRestrictedItemIdsForObjects instead reads
 * its cursor into a list and closes the cursor itself. Item queries filter by ParentId so that one
 * level of items is read at a time, and they sort by the Position column.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import no.qualebex.collectorpro.domain.logging.LogUtility

object DataFieldListItemDao {

    private const val DB_DATA_FIELD_LIST_ITEM_TABLE = "DataFieldListItem"
    private const val DB_DATA_FIELD_LIST_ITEM_DATA_FIELD_ID = "DataFieldId"
    private const val DB_DATA_FIELD_LIST_ITEM_VALUE = "Value"
    private const val DB_DATA_FIELD_LIST_ITEM_ID = "_id"
    private const val DB_DATA_FIELD_LIST_ITEM_HAS_CHILD = "HasChild"
    private const val DB_DATA_FIELD_LIST_ITEM_POSITION = "Position"
    private const val DB_DATA_FIELD_LIST_ITEM_PARENT_ID = "ParentId"

    /**
     * Each restriction row names an ItemId together with a DataFieldId and an ObjectTypeId. Rows
     * whose ItemId is -1 are skipped when ids are looked up per object type.
     */
    private const val DB_DATA_FIELD_RESTRICTION_TABLE = "DataFieldRestriction"
    private const val DB_DATA_FIELD_RESTRICTION_ITEM_ID = "ItemId"
    private const val DB_DATA_FIELD_RESTRICTION_DATA_FIELD_ID = "DataFieldId"
    private const val DB_DATA_FIELD_RESTRICTION_OBJECT_TYPE_ID = "ObjectTypeId"

    /**
     * Returns _id and Value of the items directly under parentId for dataFieldId, in Position
     * order. Both ids are written into the selection as numbers, with no bound arguments.
     */
    fun getDataFieldListItem(
        dataFieldId: Int,
        parentId: Int,
        db: SQLiteDatabase,
        tag: String
    ): Cursor? {
        var cursor: Cursor? = null
        try {
            cursor = db.query(
                DB_DATA_FIELD_LIST_ITEM_TABLE,
                arrayOf(DB_DATA_FIELD_LIST_ITEM_ID, DB_DATA_FIELD_LIST_ITEM_VALUE),
                "$DB_DATA_FIELD_LIST_ITEM_DATA_FIELD_ID =$dataFieldId AND $DB_DATA_FIELD_LIST_ITEM_PARENT_ID =$parentId",
                null,
                null,
                null,
                DB_DATA_FIELD_LIST_ITEM_POSITION
            )
        } catch (sQLiteException: SQLiteException) {
            LogUtility.e(tag, sQLiteException)
        }
        return cursor
    }

    fun getDataFieldListItemForDropdownWithRestrictions(
        dataFieldId: Int,
        parentId: Int,
        db: SQLiteDatabase,
        tag: String
    ): Cursor? {
        var cursor: Cursor? = null
        try {
            // Check for restrictions.
            val restrictedCursor = db.rawQuery(
                "SELECT $DB_DATA_FIELD_LIST_ITEM_ID, $DB_DATA_FIELD_LIST_ITEM_VALUE, $DB_DATA_FIELD_LIST_ITEM_HAS_CHILD, $DB_DATA_FIELD_LIST_ITEM_PARENT_ID From $DB_DATA_FIELD_LIST_ITEM_TABLE WHERE $DB_DATA_FIELD_LIST_ITEM_DATA_FIELD_ID=$dataFieldId AND $DB_DATA_FIELD_LIST_ITEM_PARENT_ID=$parentId AND $DB_DATA_FIELD_LIST_ITEM_ID IN (SELECT $DB_DATA_FIELD_RESTRICTION_ITEM_ID FROM $DB_DATA_FIELD_RESTRICTION_TABLE) ORDER BY $DB_DATA_FIELD_LIST_ITEM_POSITION",
                null
            )

            // If not restricted items return all items.
            if (restrictedCursor.moveToFirst()) {
                return restrictedCursor
            } else {
                // The empty restricted cursor is closed before the second query runs, so only the
                // returned cursor stays open.
                restrictedCursor.close()
                cursor = db.rawQuery(
                    "SELECT $DB_DATA_FIELD_LIST_ITEM_ID, $DB_DATA_FIELD_LIST_ITEM_VALUE, $DB_DATA_FIELD_LIST_ITEM_HAS_CHILD, $DB_DATA_FIELD_LIST_ITEM_PARENT_ID From $DB_DATA_FIELD_LIST_ITEM_TABLE WHERE $DB_DATA_FIELD_LIST_ITEM_DATA_FIELD_ID=$dataFieldId AND $DB_DATA_FIELD_LIST_ITEM_PARENT_ID=$parentId ORDER BY $DB_DATA_FIELD_LIST_ITEM_POSITION",
                    null
                )
            }
        } catch (sQLiteException: SQLiteException) {
            LogUtility.e(tag, sQLiteException)
        }
        return cursor
    }


    fun getDataFieldRestrictedItemIdsForObjects(
        dataFieldId: Int,
        objectTypeId: Int,
        itemIds: List<Int>,
        db: SQLiteDatabase,
        tag: String
    ): List<Int> {
        val restrictedItemIds: MutableList<Int> = ArrayList()
        var cursor: Cursor? = null
        try {
            // Builds the IN list from itemIds with joinToString's default separator, so [4, 7]
            // becomes IN (4, 7). Only ids that are both passed in and restricted for this data
            // field and object type come back.
            cursor = db.rawQuery(
                "SELECT $DB_DATA_FIELD_RESTRICTION_ITEM_ID FROM $DB_DATA_FIELD_RESTRICTION_TABLE WHERE $DB_DATA_FIELD_RESTRICTION_DATA_FIELD_ID=$dataFieldId AND $DB_DATA_FIELD_RESTRICTION_OBJECT_TYPE_ID=$objectTypeId AND $DB_DATA_FIELD_RESTRICTION_ITEM_ID != -1 AND $DB_DATA_FIELD_RESTRICTION_ITEM_ID IN (${
                    itemIds.joinToString()
                }) ",
                null
            )

            val restrictedIdColumnIndex = cursor.getColumnIndexOrThrow(DB_DATA_FIELD_RESTRICTION_ITEM_ID)
            while (cursor.moveToNext()) {
                // Adds one entry per matching row, so duplicate restriction rows give duplicate
                // ids. With no ORDER BY, the order is whatever SQLite returns.
                restrictedItemIds.add(cursor.getInt(restrictedIdColumnIndex))
            }
        } catch (sQLiteException: SQLiteException) {
            // On failure, the ids read so far (possibly none) are returned, and finally still
            // closes the cursor.
            LogUtility.e(tag, sQLiteException)
        } finally {
            cursor?.close()
        }
        return restrictedItemIds
    }

    fun getDataFieldListItemWithId(
        itemId: String?,
        db: SQLiteDatabase,
        tag: String
    ): Cursor? {
        var cursor: Cursor? = null
        try {
            // Selects every column of the row whose _id matches. A null itemId is turned into the
            // text "null" by toString before it is bound.
            cursor = db.query(
                DB_DATA_FIELD_LIST_ITEM_TABLE, null,
                "$DB_DATA_FIELD_LIST_ITEM_ID=?", arrayOf(itemId.toString()), null,
                null, null
            )
        } catch (sQLiteException: SQLiteException) {
            LogUtility.e(tag, sQLiteException)
        }
        return cursor
    }

    fun getDataFieldListItemWithDataFieldIdAndId(
        dataFieldId: Int,
        id: String,
        db: SQLiteDatabase,
        tag: String
    ): Cursor? {
        var cursor: Cursor? = null
        try {
            // Uses the same selection as getDropDownItem: only Value is returned, the id is bound
            // as an argument and dataFieldId is inlined. An id that belongs to another data field
            // therefore yields an empty cursor.
            cursor = db.query(
                DB_DATA_FIELD_LIST_ITEM_TABLE,
                arrayOf(DB_DATA_FIELD_LIST_ITEM_VALUE),
                "$DB_DATA_FIELD_LIST_ITEM_DATA_FIELD_ID =$dataFieldId AND $DB_DATA_FIELD_LIST_ITEM_ID =?",
                arrayOf(id), null, null, DB_DATA_FIELD_LIST_ITEM_POSITION
            )
        } catch (sQLiteException: SQLiteException) {
            LogUtility.e(tag, sQLiteException)
        }
        return cursor
    }

    /**
     * Fetches the value of a drop down item
     * @param dataFieldId
     * @param id
     * @param db
     * @param tag
     * @return a cursor with the dropdown item value, or null on error
     */
    fun getDropDownItem(dataFieldId: Int, id: String, db: SQLiteDatabase, tag: String): Cursor? {
        var cursor: Cursor? = null
        try {
            cursor = db.query(
                DB_DATA_FIELD_LIST_ITEM_TABLE,
                arrayOf(DB_DATA_FIELD_LIST_ITEM_VALUE),
                "$DB_DATA_FIELD_LIST_ITEM_DATA_FIELD_ID=$dataFieldId AND $DB_DATA_FIELD_LIST_ITEM_ID=?",
                arrayOf(id),
                null,
                null,
                DB_DATA_FIELD_LIST_ITEM_POSITION
            )
        } catch (sQLiteException: SQLiteException) {
            LogUtility.e(tag, sQLiteException)
        }
        return cursor
    }
}

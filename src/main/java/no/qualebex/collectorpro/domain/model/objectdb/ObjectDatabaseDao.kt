/*
 * Reads and writes a local SQLite object database. Metadata tables hold categories and object
 * types, and each type's ColumnSpec JSON lists its columns with numeric data-type codes. Each
 * type's items live in a table named by joining the database system name and the type's system
 * name. Reads resolve that table from a category and type id and select the rows not marked
 * deleted. Each row becomes an ObjectItem whose columnValueMap holds string forms of its values.
 * The items are then narrowed by data-field restrictions from a second database and, for dependent
 * types, by references to a parent item. Writes replay change-set entries in order as insert,
 * update, delete or clear, converting JSON row data to ContentValues per metadata table or per
 * column spec.
 */
package no.qualebex.collectorpro.domain.model.objectdb

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldListItemDao
import no.qualebex.collectorpro.domain.network.retrofit.objectdb.OdbDataChangedSetDataDto
import no.qualebex.collectorpro.domain.network.retrofit.objectdb.OdbDataChangedSetTableDataDto
import no.qualebex.collectorpro.domain.network.retrofit.objectdb.OdbDataChangedSetTableDto

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import no.qualebex.collectorpro.Config

/**
 * Holds no cached results: every method queries db afresh, so rows written by addOrEditItemRecord
 * are visible to the next read on the same handle.
 */
class ObjectDatabaseDao(context: Context) {
    companion object {
        /**
         * Passed to every LogUtility call and to DataFieldListItemDao, so its log lines carry the
         * same tag.
         */
        private val TAG = "ObjectDatabaseDao"

        // Table names
        private val OBJECT_CATEGORY_TABLE = "ObjectCategory"
        /**
         * Matched by string equality against OdbDataChangedSetTableDto.table in
         * populateContentValues and hasAnyObjectTypeColumnSpecChanged, so change-set table names
         * must match these exactly.
         */
        private val OBJECT_TYPE_TABLE = "ObjectType"
        private val OBJECT_DATABASE_DROPDOWN_TABLE = "ObjectDatabaseDropdown"
        private val OBJECT_CUSTOM_LIST_ITEM_TABLE = "ObjectCustomListItem"

        // Object category columns
        private val OBJECT_CATEGORY_ID = "Id"
        /**
         * The populateContentValuesFor* methods match JSON keys against these names
         * case-sensitively; any row key not listed for its table is left out of the written
         * ContentValues.
         */
        private val OBJECT_CATEGORY_MASTER_ICON_PACK_NAME = "MasterIconPackName"
        private val OBJECT_CATEGORY_DESCRIPTION = "Description"
        private val OBJECT_CATEGORY_NAME = "Name"
        private val OBJECT_CATEGORY_IS_DELETED = "IsDeleted"
        private val OBJECT_CATEGORY_OBJECT_DATABASE_ID = "ObjectDatabaseId"

        // Object type columns
        private val OBJECT_TYPE_ID = "Id"
        /**
         * ColumnSpec is stored as raw JSON text and later parsed by getColumnSpecObjectList;
         * ObjectTypeSystemName forms the second half of each item table name.
         */
        private val OBJECT_TYPE_CATEGORY_ID = "ObjectCategoryId"
        private val OBJECT_TYPE_DESCRIPTION = "Description"
        private val OBJECT_TYPE_NAME = "Name"
        private val OBJECT_TYPE_IS_DELETED = "IsDeleted"
        private val OBJECT_TYPE_COLUMN_SPEC = "ColumnSpec"
        private val OBJECT_TYPE_OBJECT_TYPE_SYSTEM_NAME = "ObjectTypeSystemName"

        // Object database dropdown columns
        private val OBJECT_DATABASE_DROPDOWN_ID = "Id"
        /**
         * Read only by populateContentValuesForObjectCategoryDropdown when the dropdown table is
         * synced as metadata.
         */
        private val OBJECT_DATABASE_DROPDOWN_COMPANY_ID = "CompanyId"
        private val OBJECT_DATABASE_DROPDOWN_DESCRIPTION = "Description"
        private val OBJECT_DATABASE_DROPDOWN_NAME = "Name"
        private val OBJECT_DATABASE_DROPDOWN_DISPLAY_NAME = "DisplayName"

        // Object custom list item columns
        private val OBJECT_CUSTOM_LIST_ITEM_ID = "Id"
        /**
         * Read only by populateContentValuesForObjectCustomListItem when syncing metadata.
         */
        private val OBJECT_CUSTOM_LIST_ITEM_OBJECT_DATABASE_DROPDOWN_ID = "ObjectDatabaseDropdownId"
        private val OBJECT_CUSTOM_LIST_ITEM_DESCRIPTION = "Description"
        private val OBJECT_CUSTOM_LIST_ITEM_NAME = "Name"

        /**
         * Builds a two-element array from the first column spec with code 7 and the first with
         * code 9, so any later columns with those codes are ignored; if either column is absent,
         * the result is an empty array.
         */
        @Throws(JSONException::class)
        fun retrieveFactoryLocationData(objectItem: ObjectItem): JSONArray {
            val locationDataType = 7

            val factoryLocationColumnName = objectItem.columnSpec ?.firstOrNull {
                it.dataType == locationDataType
            } ?.columnName

            val factoryNoIntegrationColumnName = objectItem.columnSpec ?.firstOrNull {
                it.dataType == 9
            } ?.columnName

            // Both columns must be present, because the output always pairs the location item with
            // the flag item.
            val hasFactoryData = factoryLocationColumnName != null &&
                                 factoryNoIntegrationColumnName != null

            if (hasFactoryData.not()) {
                return JSONArray()
            }

            val separator = Config.VALUE_SEPARATOR
            // The stored value must exist for the location column and split into at least four
            // fields; the fields are read by position as latitude, longitude and two integers.
            val factoryLocationData = objectItem.columnValueMap[factoryLocationColumnName]!!.split(separator)

            val locationArray = JSONArray()
            val locationItem = JSONObject()
            // Example: fields "59.9", "10.7", "", "3" give Lat 59.9, Lon 10.7, Inf null and Of 3,
            // because an empty field becomes null instead of being parsed.
            locationItem.put("Lat", if (factoryLocationData[0].isNotEmpty()) factoryLocationData[0].toDouble() else null)
            locationItem.put("Lon", if (factoryLocationData[1].isNotEmpty()) factoryLocationData[1].toDouble() else null)
            locationItem.put("Inf", if (factoryLocationData[2].isNotEmpty()) factoryLocationData[2].toInt() else null)
            locationItem.put("Of", if (factoryLocationData[3].isNotEmpty()) factoryLocationData[3].toInt() else null)
            locationItem.put("DataType", locationDataType)
            locationArray.put(locationItem)

            val noIntegrationItem = JSONObject()
            val noIntegration = objectItem.columnValueMap[factoryNoIntegrationColumnName]
            // The value comes from getObjectItemColumnValueAsString, which writes "true" or
            // "false" for code 9; String.toBoolean maps "true" (any case) to true and any other
            // text to false, and a missing value stays null.
            noIntegrationItem.put("NoIntegrationFactory", noIntegration ?.toBoolean())
            noIntegrationItem.put("DataType", 9)
            locationArray.put(noIntegrationItem)

            return locationArray
        }


        /**
         * Keeps the items that have at least one column spec with code 6 whose referenceTable is
         * the parent type. When parentObjectItemId is given, that column's value must also list
         * the parent item's id.
         */
        private fun filterObjectsByReference(
            objectItemList: List<ObjectItem>,
            parentObjectTypeId: Int,
            parentObjectItemId: Int? = null // Can be null if we are looking for ANY objects with reference to parent type
        ): List<ObjectItem> {
            return objectItemList.filter { objectItem ->
                objectItem.columnSpec?.any { columnSpec ->
                    val dependsOn = columnSpec.referenceTable == parentObjectTypeId &&
                            columnSpec.dataType == 6

                    // Not all objects of the same type may have a reference.
                    if (dependsOn) {
                        // A null item id means that having the reference column is enough,
                        // whatever value it holds.
                        if (parentObjectItemId == null) {
                            true // Return true in case the caller is only looking for ANY objects with reference to a type
                        }
                        else {
                            // The value is a comma-separated list of ids compared as whole tokens:
                            // "3,12,40" matches parent id 12 but not 1 or 4. A missing value
                            // counts as no match.
                            val objectItemVal = objectItem.columnValueMap[columnSpec.columnName]
                            //objectItemVal might be null
                            objectItemVal?.split(',')?.contains(parentObjectItemId.toString()) == true
                        }
                    } else {
                        false
                    }
                } ?: false
            }
        }



    }

    /**
     * Fetched once at construction and shared by every query and write in this instance.
     */
    private val db: SQLiteDatabase?
    init {
        db = ObjectDatabase.getDb(context)
    }

    /**
     * Runs a new query on each access and returns a cursor over at most one ObjectDatabase row.
     * The cursor may be empty, or null if the query throws; the caller must close it.
     */
    private val objectDatabaseRow: Cursor?
        private get() {
            var objectDatabaseCursor: Cursor? = null
            try {
                objectDatabaseCursor =
                    db!!.rawQuery("SELECT Id, DatabaseSystemName FROM ObjectDatabase LIMIT 1", null)
            } catch (e: SQLiteException) {
                LogUtility.e(TAG, e)
            }
            if (objectDatabaseCursor == null || objectDatabaseCursor.count == 0) {
                LogUtility.e(TAG, "Could not find database row")
            }
            return objectDatabaseCursor
        }

    /**
     * Used as the prefix of every item table name. It is null when the ObjectDatabase row is
     * missing or unreadable.
     */
    private val databaseSystemName: String?
        private get() {
            val objectDatabaseCursor = objectDatabaseRow

            var systemName: String? = null
            if (objectDatabaseCursor != null && objectDatabaseCursor.moveToFirst()) {
                systemName =
                    objectDatabaseCursor.getString(objectDatabaseCursor.getColumnIndexOrThrow("DatabaseSystemName"))
            }

            objectDatabaseCursor?.close()
            return systemName
        }

    /**
     * Reads the Id of the first ObjectDatabase row with its own query and closes the cursor before
     * returning; null when there is no row.
     */
    val objectDatabaseId: Int?
        get() {
            val objectDatabaseCursor = objectDatabaseRow

            var id: Int? = null
            if (objectDatabaseCursor != null && objectDatabaseCursor.moveToFirst()) {
                id = objectDatabaseCursor.getInt(objectDatabaseCursor.getColumnIndexOrThrow("Id"))
            }

            objectDatabaseCursor?.close()
            return id
        }

    // get information
    //It returns cursor which has _id, Category Name
    fun getCategoryInformation(categoryId: Int): Cursor? {
        // The caller owns the returned cursor and must close it. It is null if the query throws
        // and empty for an unknown id. The IsDeleted flag is not checked here.
        var objectCategoryCursor: Cursor? = null
        try {
            objectCategoryCursor = db!!.rawQuery("SELECT ObjectCategory.Id as _id, ObjectCategory.Name as Name FROM ObjectCategory WHERE ObjectCategory.Id =" + categoryId+"", null)
        } catch (e: SQLiteException) {
            LogUtility.e(TAG, e)
        }
        return objectCategoryCursor
    }

    /* get ObjectType from selected ObjectCategory */
    //It returns cursor which has _id, ObjectType Name
    fun getObjectTypeList(catId: Int): Cursor? {
        // Lists only undeleted types whose category is also undeleted; the caller owns and closes
        // the cursor, which is null if the query fails.
        var objectTypeCursor: Cursor? = null
        try {
            objectTypeCursor = db!!.rawQuery(
                "SELECT ObjectType.Id as _id, ObjectType.Name as Name FROM ObjectType " +
                         "JOIN ObjectCategory on ObjectCategory.Id = ObjectType.ObjectCategoryId " +
                        "WHERE ObjectCategory.Id = $catId " +
                        "AND ObjectCategory.IsDeleted = 0 " +
                        "AND ObjectType.IsDeleted = 0",null
            )
        } catch (e: SQLiteException) {
            LogUtility.e(TAG, e)
        }
        return objectTypeCursor
    }
    
    /*
    Looks up the object type id for the given object type system name
    */
    private fun getObjectTypeByObjectTypeSystemName(objectTypeSystemName: String): Int? {
        // The system name is passed as a bound argument, so it is matched literally. The first
        // matching row wins, and null means no match or a failed query.
        var objectTypeCursor: Cursor? = null
        var id: Int? = null
        try {
            objectTypeCursor = db!!.rawQuery(
                    "SELECT Id FROM $OBJECT_TYPE_TABLE" +
                    " WHERE $OBJECT_TYPE_OBJECT_TYPE_SYSTEM_NAME = ?", arrayOf(objectTypeSystemName)
            )

            if (objectTypeCursor != null && objectTypeCursor.moveToFirst()) {
                id = objectTypeCursor.getInt(objectTypeCursor.getColumnIndexOrThrow(OBJECT_TYPE_ID))
            }

        } catch (e: SQLiteException) {
            LogUtility.e(TAG, e)
        } finally {
            objectTypeCursor?.close()
        }

        return id
    }

    /**
     * Joins the names of summary-enabled columns in column-spec order; for example, specs A
     * (enabled), B (disabled) and C (enabled) give "A / C". A null spec list gives "".
     */
    fun buildHeaderForObjectTypeResults(objectItem: ObjectItem): String {
        // build header items as a concatenated string
        val columnSpecList = objectItem.columnSpec ?: return ""
        // glue together the column's set in the column specs
        return columnSpecList
            .filter { it.isEnableSummary }
            .map { it.name }
            .joinToString(" / ")
    }

    /**
     * True when at least one object of the dependent type, after permission and restriction
     * filtering, references the given parent item.
     */
    fun objectTypeHasItemWithReferenceToParentObject(catId: Int, objectTypeId: Int, parentObjectTypeId:Int, parentObjectItemId: Int, dataFieldId:Int, fzAppDb: SQLiteDatabase):Boolean {

        val foundObjects = getDependantObjectsForSelectedParent(catId, objectTypeId, parentObjectTypeId, parentObjectItemId, dataFieldId, fzAppDb)

        return !foundObjects.isEmpty()
    }

    /**
     * Loads the dependent type's objects with the dependent-mode restriction filter, then keeps
     * those whose reference column lists parentObjectItemId.
     */
    fun getDependantObjectsForSelectedParent(
                                    objectCategoryId: Int,
                                    objectTypeId: Int,
                                    parentObjectTypeId:Int,
                                    parentObjectItemId: Int,
                                    dataFieldId:Int,
                                    fzAppDb: SQLiteDatabase): List<ObjectItem>
    {

        // Passing true makes the restriction filter compute allowed ids from every object in the
        // category that references the parent type, not only from this type's objects.
        val objectsForDependantObjectType = getAllObjectsForCategoryAndTypeFilteredByPermissionsAndRestrictions(
                objectCategoryId,
                objectTypeId,
                dataFieldId,
                fzAppDb,
                true,
                parentObjectTypeId)

        // Narrows the result to the selected parent item; an object with an empty reference value
        // drops out here.
        return filterObjectsByReference(objectsForDependantObjectType, parentObjectTypeId, parentObjectItemId)
    }

    /**
     * Steps: confirm the type belongs to the category and that both are undeleted, read the type's
     * system name, load the undeleted rows of its item table, convert them to ObjectItems, then
     * apply data-field restrictions. Every failure path returns an empty list.
     */
    fun getAllObjectsForCategoryAndTypeFilteredByPermissionsAndRestrictions(
                                                    objectCategoryId: Int,
                                                    objectTypeId: Int,
                                                    dataFieldId:Int,
                                                    fzAppDb: SQLiteDatabase,
                                                    isDependantObject: Boolean,
                                                    parentObjectTypeId:Int?): List<ObjectItem> {
        // Since the object category and object type are needed at the same time when doing selects:
        // get system name for object type (and check that the given object category id is correct):

        val objectTypeSystemNameCursor: Cursor?
        var objectItemListCursor: Cursor?
        try {
            // The join with both ids and both IsDeleted checks returns a row only if this type
            // belongs to this category, so a mismatched pair yields no objects.
            objectTypeSystemNameCursor = db!!.rawQuery(
                        "SELECT ObjectType.$OBJECT_TYPE_OBJECT_TYPE_SYSTEM_NAME " +
                            "FROM $OBJECT_TYPE_TABLE " +
                            "JOIN $OBJECT_CATEGORY_TABLE " +
                            "on ObjectCategory.Id = ObjectType.ObjectCategoryId " +
                            "WHERE ObjectCategory.Id = $objectCategoryId " +
                            "AND ObjectType.Id = $objectTypeId " +
                            "AND ObjectCategory.IsDeleted = 0 " +
                            "AND ObjectType.IsDeleted = 0", null
            )
        } catch (e: SQLiteException) {
            LogUtility.e(TAG, e)
            return emptyList()
        }

        // Only the first row is used; the ids are unique, so at most one row is expected.
        return if(objectTypeSystemNameCursor != null && objectTypeSystemNameCursor.moveToFirst()) {
            val objectTypeSystemName = objectTypeSystemNameCursor.getString(objectTypeSystemNameCursor.getColumnIndexOrThrow(OBJECT_TYPE_OBJECT_TYPE_SYSTEM_NAME))
            // Closed before the item table is queried so that only one cursor stays open at a
            // time.
            objectTypeSystemNameCursor.close()

            // Example: database system name "DB" and type system name "OTB12" give the table
            // "DB_OTB12"; databaseSystemName runs its own query here.
            objectItemListCursor = selectAllObjectsFromTable(databaseSystemName + "_" + objectTypeSystemName)

            // An empty table and a failed query are treated the same: the cursor is closed if
            // present and nothing is returned.
            if (objectItemListCursor == null || !objectItemListCursor.moveToFirst()) {
                LogUtility.d(TAG, "No objects found for object type $objectTypeId and category $objectCategoryId")
                objectItemListCursor?.close()
                return emptyList()
            }

            // buildObjectItemList relies on the cursor already sitting on its first row, done by
            // moveToFirst above, and closes the cursor itself.
            val objectItemList = buildObjectItemList(objectItemListCursor, objectTypeId)

            val objectItemListAfterRestrictionFilter = filterObjectListByDataFieldRestrictions(objectItemList,
                                                                                                    fzAppDb,
                                                                                                    isDependantObject,
                                                                                                    parentObjectTypeId,
                                                                                                    objectCategoryId,
                                                                                                    objectTypeId,
                                                                                                    dataFieldId)

            // Both branches return a list; this one only adds a warning so that an empty result
            // caused by filtering can be told apart in the logs.
            if (objectItemListAfterRestrictionFilter.isEmpty()) {
                LogUtility.w(TAG, "Results found but all were filtered out by restrictions")
                emptyList()
            }
            else {
                objectItemListAfterRestrictionFilter
            }
        } else {
            // Reached when the category and type ids do not match an undeleted pair; the cursor
            // may still be open here, so it is closed.
            LogUtility.e(TAG, "Could not find meta data for object type $objectTypeId and category $objectCategoryId")
            objectTypeSystemNameCursor?.close()
            emptyList()
        }
    }

    /**
     * Used only for restriction filtering: gathers every object of every undeleted type in the
     * category whose code-6 column points at the parent type, whatever item it references.
     */
    private fun getAllDependantObjectsForParentType(objectCategoryId: Int,
                                                    parentObjectTypeId : Int): List<ObjectItem> {
        val objectItemList = getAllObjectsInCategory(objectCategoryId)
        return filterObjectsByReference(objectItemList, parentObjectTypeId)
    }

    /**
     * Collects items from every undeleted type in the category. No restriction filtering is
     * applied here, and the order follows the type query, then each table's rows.
     */
    private fun getAllObjectsInCategory(objectCategoryId: Int) : List<ObjectItem> {
        val objectTypeSystemNameCursor: Cursor?
        var objectItemListCursor: Cursor?

        // Since the object category and object type are needed at the same time when doing selects:
        // get system name for object type (and check that the given object category id is correct):
        try {
            objectTypeSystemNameCursor = db!!.rawQuery(
                    "SELECT ObjectType.$OBJECT_TYPE_ID, ObjectType.$OBJECT_TYPE_OBJECT_TYPE_SYSTEM_NAME " +
                            "FROM $OBJECT_TYPE_TABLE " +
                            "JOIN $OBJECT_CATEGORY_TABLE " +
                            "on ObjectCategory.Id = ObjectType.ObjectCategoryId " +
                            "WHERE ObjectCategory.Id = $objectCategoryId " +
                            "AND ObjectCategory.IsDeleted = 0 " +
                            "AND ObjectType.IsDeleted = 0", null
            )
        } catch (e: SQLiteException) {
            LogUtility.e(TAG, e)
            return mutableListOf()
        }

        if(objectTypeSystemNameCursor != null && objectTypeSystemNameCursor.moveToFirst()) {
            val allDependantObjects : MutableList<ObjectItem> = mutableListOf()
            // Read once before the loop, so one metadata query serves every type table.
            val dbSystemName = databaseSystemName

            do {
                val objectTypeSystemName = objectTypeSystemNameCursor.getString(objectTypeSystemNameCursor.getColumnIndexOrThrow(OBJECT_TYPE_OBJECT_TYPE_SYSTEM_NAME))

                // Each type has its own table, built from the database system name and this row's
                // type system name.
                objectItemListCursor = selectAllObjectsFromTable("${dbSystemName}_${objectTypeSystemName}")

                // A type whose table is empty or unreadable is skipped, and the loop goes on to
                // the next type.
                if (objectItemListCursor == null || !objectItemListCursor.moveToFirst()) {
                    LogUtility.d(TAG, "No objects found for object category $objectCategoryId")
                    objectItemListCursor?.close()
                    continue
                }

                // The type id is read from the same row, so each item gets the column spec of its
                // own type.
                val objectTypeId = objectTypeSystemNameCursor.getInt(objectTypeSystemNameCursor.getColumnIndexOrThrow(OBJECT_TYPE_ID))

                val objectItemList = buildObjectItemList(objectItemListCursor, objectTypeId)

                allDependantObjects.addAll(objectItemList)

            } while (objectTypeSystemNameCursor.moveToNext())
            // Reached only after moveToNext fails; a continue in the loop still evaluates the
            // while condition, so every type row is visited.
            objectTypeSystemNameCursor.close()

            return allDependantObjects
        } else{
            LogUtility.e(TAG, "Could not find meta data for object category $objectCategoryId")
            objectTypeSystemNameCursor?.close()
            return mutableListOf()
        }
    }

    /**
     * Precondition: the cursor is already on its first row. Reads every row from there to the end
     * and closes the cursor. Each table must have Id, SummaryText and Icon columns, or
     * getColumnIndexOrThrow throws.
     */
    private fun buildObjectItemList(objectItemListCursor: Cursor, objectTypeId: Int): List<ObjectItem> {

        // Parsed once per call, and every item built here holds the same list instance; it may be
        // null when no spec is stored.
        val columnSpecObjects = getColumnSpecObjectList(objectTypeId)

        val objectItemList = mutableListOf<ObjectItem>()

        do {
            val objectItem = ObjectItem()
            objectItem.id = objectItemListCursor.getInt(objectItemListCursor.getColumnIndexOrThrow("Id"))
            objectItem.text = objectItemListCursor.getString(objectItemListCursor.getColumnIndexOrThrow("SummaryText"))
            objectItem.icon = objectItemListCursor.getString(objectItemListCursor.getColumnIndexOrThrow("Icon"))
            objectItem.columnSpec = columnSpecObjects
            objectItem.objectTypeId = objectTypeId

            // Fills the value map from the same cursor row the fields above were read from, so the
            // read order does not matter.
            populateColumnValueMap(columnSpecObjects, objectItemListCursor, objectItem)

            objectItemList.add(objectItem)
        } while (objectItemListCursor.moveToNext())
        objectItemListCursor.close()

        return objectItemList
    }

    /**
     * Populate column value-map on object item for all row columns
     *
     * Will not include columns with no name
     */
    private fun populateColumnValueMap(
        columnSpec: List<ColumnSpecModel>?,
        objectItemListCursor: Cursor,
        objectItem: ObjectItem
    ) {
        // If two spec entries share a column name, the later one's value overwrites the earlier
        // one in the map.
        columnSpec?.forEach { column ->
            val name = column.columnName
            name?.let {
                objectItem.columnValueMap[name] = getObjectItemColumnValueAsString(objectItemListCursor, it, column.dataType)
            }
        }
    }


    /**
     * Turns one cell into a string chosen by the data-type code. A column missing from the row
     * gives null, and so does any code outside the listed ones.
     */
    private fun getObjectItemColumnValueAsString(objectItemListCursor: Cursor, columnName: String, dataType: Int): String? {
        val columnIndex = objectItemListCursor.getColumnIndex(columnName)
        if (columnIndex == -1) {
            LogUtility.e(TAG, "Could not find column index for column: $columnName")
            return null
        }

        // Codes 0, 5, 6, 7, 8, 10 and 12 read text; codes 3 and 9 give "true" or "false"; codes 1,
        // 4 and 11 give an integer string; code 2 gives a double string, e.g. 1.5 becomes "1.5".
        return when (dataType) {
            0, 5, 6, 7, 8, 10, 12 -> objectItemListCursor.getString(columnIndex)

            // Any positive stored integer counts as true: 2 gives "true", while 0 or -1 give
            // "false".
            3, 9 -> (objectItemListCursor.getInt(columnIndex) > 0).toString()

            1, 4, 11 -> objectItemListCursor.getInt(columnIndex).toString()

            2 -> objectItemListCursor.getDouble(columnIndex).toString()
            else -> null
        }
    }

    /**
     * Gets the permitted item ids from DataFieldListItemDao for the data field and type, then
     * keeps only the objects whose id is among them.
     */
    private fun filterObjectListByDataFieldRestrictions(objectList: List<ObjectItem>,
                                                        db: SQLiteDatabase,
                                                        isDependentObject: Boolean,
                                                        dependentObjectParentTypeId: Int?,
                                                        objectCollectionId: Int,
                                                        objectTypeId: Int,
                                                        dataFieldId: Int): List<ObjectItem> {
        // In normal mode the candidate ids are the objects in hand. In dependent mode they are
        // every object in the category that references the parent type, which requires a non-null
        // parent type id.
        val dataFieldRestrictedItemIds = if (!isDependentObject) {
            val objectItemIds = objectList.map { it.id }
            DataFieldListItemDao.getDataFieldRestrictedItemIdsForObjects(dataFieldId, objectTypeId, objectItemIds, db, TAG)
        } else {
            val allDependentObjects = getAllDependantObjectsForParentType(objectCollectionId, dependentObjectParentTypeId!!)
            DataFieldListItemDao.getDataFieldRestrictedItemIdsForObjects(dataFieldId, objectTypeId, allDependentObjects.map { it.id }, db, TAG)
        }

        // An empty id list means no restriction applies, so the list passes unchanged. For
        // example, ids [4, 9] on objects 4, 5 and 9 keep 4 and 9.
        return if (dataFieldRestrictedItemIds.isNotEmpty()) {
            objectList.filter { dataFieldRestrictedItemIds.contains(it.id) }
        } else {
            objectList
        }
    }

    /**
     * Returns only rows with IsDeleted = 0, or null if the query fails, for example on an unknown
     * table; the caller closes the cursor.
     */
    private fun selectAllObjectsFromTable(objectTableName: String): Cursor? {
        var objectItemListCursor: Cursor? = null
        try {
            objectItemListCursor = db!!.rawQuery("SELECT * FROM $objectTableName WHERE IsDeleted = 0", null)
        } catch (e: SQLiteException) {
            LogUtility.e(TAG, e)
        }
        return objectItemListCursor
    }

    /**
     * Parses the stored ColumnSpec JSON into models; Gson returns null when the stored string is
     * null, so callers must handle a null list.
     */
    private fun getColumnSpecObjectList(objectTypeId: Int): List<ColumnSpecModel>?
    {
        val turnsType = object : TypeToken<List<ColumnSpecModel>>() {}.type
        return Gson().fromJson(getColumnSpecString(objectTypeId), turnsType)
    }

    /**
     * Reads the raw ColumnSpec text of one type. The result is null if the type row is missing or
     * the query fails.
     */
    private fun getColumnSpecString(objectTypeId: Int): String? {
        val statement = "select " + OBJECT_TYPE_TABLE + "." + OBJECT_TYPE_COLUMN_SPEC + " from " + OBJECT_TYPE_TABLE +
                " where " + OBJECT_TYPE_TABLE + "." + OBJECT_TYPE_ID + " = '" + objectTypeId + "'"
        var columnSpecString: String? = null
        try {
            val cursor = db!!.rawQuery(statement, null)
            // use closes the cursor even if getString throws.
            cursor?.use { if (cursor.moveToFirst()) {
                    columnSpecString = cursor.getString(0)
                }
            }
        } catch (e: SQLiteException) {
            LogUtility.e(TAG, e)
        }
        return columnSpecString
    }

    /**
     * True as soon as any ObjectType entry in the change set carries a ColumnSpec that differs
     * from the stored text; entries for other tables are ignored.
     */
    fun hasAnyObjectTypeColumnSpecChanged(allTablesData: OdbDataChangedSetDataDto): Boolean {
        return allTablesData.data.any {
            if (it.table == OBJECT_TYPE_TABLE) {
                hasAnyObjectTypeColumnSpecChanged(it)
            }
            else false
        }
    }

    private fun hasAnyObjectTypeColumnSpecChanged(data: OdbDataChangedSetTableDto): Boolean {
        return data.tableData.any { isObjectTypeColumnSpecChanged(it) }
    }

    /**
     * An entry without a ColumnSpec key counts as unchanged. Otherwise the JSON element's toString
     * is compared with the stored text, which is the same serialization
     * populateContentValuesForObjectType writes, so an unchanged spec compares equal.
     */
    private fun isObjectTypeColumnSpecChanged(data: OdbDataChangedSetTableDataDto): Boolean {
        val dataColumnSpec = if (data.rowData.has("ColumnSpec")) {
            data.rowData.get("ColumnSpec").toString()
        } else {
            null
        }

        return dataColumnSpec?.let {
            // Needs an Id in the row data. If no stored row exists, the stored text is null and
            // the spec counts as changed.
            getColumnSpecString(data.rowData.get("Id").asInt) != dataColumnSpec
        } ?: false
    }

    /**
     * Applies a table's change entries in the order given. Any exception is logged and stops the
     * entries after it, while those already applied stay in the database.
     */
    fun addOrEditItemRecord(itemData: OdbDataChangedSetTableDto, isMetaDataUpdate: Boolean = false) {
        try {
            if (itemData.tableData.isEmpty()) {
                return
            }

            for (entry in itemData.tableData) {
                // qtype 1 inserts, 2 updates by Id, 3 deletes by Id and 4 clears the table; any
                // other code is skipped.
                when (entry.qtype) {
                    1 -> addItemRecord(itemData.table, entry.rowData, isMetaDataUpdate)
                    2 -> editItemRecord(itemData.table, entry.rowData, isMetaDataUpdate)
                    3 -> deleteItemRecord(itemData.table, entry.rowData)
                    4 -> deleteAllRows(itemData.table)
                }
            }
        } catch (e: Exception) {
            LogUtility.e(TAG, e)
        }
    }

    /* add record function */
    private fun addItemRecord(table: String, data: JsonObject, isMetaDataUpdate: Boolean = false) {
        // Inserts the row using ContentValues built for either metadata or object data, as chosen
        // by isMetaDataUpdate.
        LogUtility.d(TAG, "addItemRecord, table: $table, data: $data")

        val contentValues = populateContentValues(table, data, isMetaDataUpdate)

        db!!.insert(table, null, contentValues)
    }

    /* edit record function */
    private fun editItemRecord(table: String, data: JsonObject, isMetaDataUpdate: Boolean = false) {
        LogUtility.d(TAG, "editItemRecord, table: $table, data: $data")

        val contentValues = populateContentValues(table, data, isMetaDataUpdate)

        // Matches the row by the Id in the JSON data; a missing Id throws, and addOrEditItemRecord
        // catches and logs it.
        db!!.update(table, contentValues, "Id=${data.get("Id").asInt}", null)
    }

    /* delete record function */
    private fun deleteItemRecord(table: String, data: JsonObject) {
        LogUtility.d(TAG, "deleteItemRecord, table: $table, data: $data")

        // Only the Id is read from the row data; other fields are ignored.
        db!!.delete(table, "Id=${data.get("Id").asInt}", null)
    }

    /**
     * Metadata mode picks a converter by table name, and any other table yields empty
     * ContentValues. Object-data mode converts by the column spec of the type the table belongs
     * to.
     */
    private fun populateContentValues(table: String, data: JsonObject, isMetaDataUpdate: Boolean): ContentValues {
        val entryFields = ContentValues()

        if (isMetaDataUpdate) {
            when (table) {
                OBJECT_CATEGORY_TABLE -> populateContentValuesForObjectCategory(data, entryFields)
                OBJECT_TYPE_TABLE -> populateContentValuesForObjectType(data, entryFields)
                OBJECT_CUSTOM_LIST_ITEM_TABLE -> populateContentValuesForObjectCustomListItem(data, entryFields)
                OBJECT_DATABASE_DROPDOWN_TABLE -> populateContentValuesForObjectCategoryDropdown(data, entryFields)
            }
        }
        else {
            populateContentValuesForObjectItems(table, data, entryFields) //Object Data
        }
        return entryFields
    }

    /**
     * Maps each JSON key to a typed value using the column spec of the type this table stores. If
     * the type or its spec cannot be found, the ContentValues stay empty.
     */
    private fun populateContentValuesForObjectItems(table: String, data: JsonObject, contentValues: ContentValues) {

        // The type system name is the part of the table name from the first "OTB" onward:
        // "DB_OTB12" gives "OTB12".
        val tableName = table.substring(table.indexOf("OTB"))
        val objectTypeId = getObjectTypeByObjectTypeSystemName(tableName)

        if(objectTypeId == null) {
            LogUtility.e(TAG,"Can't find object type for table: $table")
            return
        }

        val columnSpecObjects = getColumnSpecObjectList(objectTypeId)

        if (columnSpecObjects != null) {
            for (key in data.keySet()) {
                LogUtility.d(TAG, "Current key: $key")

                val columnSpecModel = columnSpecObjects.firstOrNull {
                    it.columnName == key
                }

                // The data-type codes group the same way as in getObjectItemColumnValueAsString. A
                // key with no matching spec entry, or with an unlisted code, is written as SQL
                // NULL.
                when (columnSpecModel?.dataType) {
                    0 -> putStringContentValue(contentValues, key, data)

                    1,
                    4,
                    11 -> putIntContentValue(contentValues, key, data)

                    2 -> putDoubleContentValue(contentValues, key, data)

                    3,
                    9 -> putBooleanContentValue(data, key, contentValues)

                    5,
                    6,
                    7,
                    8,
                    10,
                    12 -> {
                        putStringContentValue(contentValues, key, data)
                    }

                    else -> contentValues.put(key, null as String?)
                }
            }
        }
        else {
            LogUtility.e(TAG,"Column spec was null.")
        }
    }

    /**
     * Keeps only the four known custom-list-item keys: the two ids as integers, and the name and
     * description as text.
     */
    private fun populateContentValuesForObjectCustomListItem(data: JsonObject, contentValues: ContentValues) {

        for (key in data.keySet()) {
            LogUtility.d(TAG, "Current key: $key")

            when (key){
                OBJECT_CUSTOM_LIST_ITEM_ID -> putIntContentValue(contentValues, key, data)
                OBJECT_CUSTOM_LIST_ITEM_OBJECT_DATABASE_DROPDOWN_ID -> putIntContentValue(contentValues, key, data)
                OBJECT_CUSTOM_LIST_ITEM_DESCRIPTION -> putStringContentValue(contentValues, key, data)
                OBJECT_CUSTOM_LIST_ITEM_NAME -> putStringContentValue(contentValues, key, data)
            }
        }
    }

    /**
     * Keeps the id and company id as integers and the name, display name and description as text;
     * other keys are dropped.
     */
    private fun populateContentValuesForObjectCategoryDropdown(data: JsonObject, contentValues: ContentValues) {

            for (key in data.keySet()) {
                LogUtility.d(TAG, "Current key: $key")

                when (key) {
                    OBJECT_DATABASE_DROPDOWN_ID -> putIntContentValue(contentValues, key, data)
                    OBJECT_DATABASE_DROPDOWN_COMPANY_ID -> putIntContentValue(contentValues, key, data)
                    OBJECT_DATABASE_DROPDOWN_DISPLAY_NAME -> putStringContentValue(contentValues, key, data)
                    OBJECT_DATABASE_DROPDOWN_NAME -> putStringContentValue(contentValues, key, data)
                    OBJECT_DATABASE_DROPDOWN_DESCRIPTION -> putStringContentValue(contentValues, key, data)
                }
            }
    }

    /**
     * Besides the ids and text fields, IsDeleted goes through putBooleanContentValue, so either a
     * JSON boolean or a number is stored as an integer.
     */
    private fun populateContentValuesForObjectCategory(data: JsonObject, contentValues: ContentValues) {

        for (key in data.keySet()) {
            LogUtility.d(TAG, "Current key: $key")

            when (key) {
                OBJECT_CATEGORY_ID -> putIntContentValue(contentValues, key, data)
                OBJECT_CATEGORY_OBJECT_DATABASE_ID -> putIntContentValue(contentValues, key, data)
                OBJECT_CATEGORY_NAME -> putStringContentValue(contentValues, key, data)
                OBJECT_CATEGORY_DESCRIPTION -> putStringContentValue(contentValues, key, data)
                OBJECT_CATEGORY_MASTER_ICON_PACK_NAME -> putStringContentValue(contentValues, key, data)
                OBJECT_CATEGORY_IS_DELETED -> putBooleanContentValue(data, key, contentValues)
            }
        }
    }

    /**
     * Handles the object type row written during metadata sync. Its ColumnSpec and system name
     * feed the object-data reads and writes later on.
     */
    private fun populateContentValuesForObjectType(data: JsonObject, contentValues: ContentValues){
        for (key in data.keySet()) {
            LogUtility.d(TAG, "Current key: $key")

            when (key) {
                OBJECT_TYPE_ID -> putIntContentValue(contentValues, key, data)
                OBJECT_TYPE_NAME -> putStringContentValue(contentValues, key, data)
                OBJECT_TYPE_CATEGORY_ID -> putIntContentValue(contentValues, key, data)
                OBJECT_TYPE_IS_DELETED -> putBooleanContentValue(data, key, contentValues)
                OBJECT_TYPE_DESCRIPTION -> putStringContentValue(contentValues, key, data)
                OBJECT_TYPE_OBJECT_TYPE_SYSTEM_NAME -> putStringContentValue(contentValues, key, data)
                // Stored as the compact JSON text of the element, not parsed, so
                // isObjectTypeColumnSpecChanged can compare it with an incoming spec as plain
                // text.
                OBJECT_TYPE_COLUMN_SPEC -> contentValues.put(key, data.get(key)?.toString())
            }
        }
    }

    /**
     * A JSON null is written as SQL NULL; a missing key also gives null through the safe call.
     */
    private fun putStringContentValue(contentValues: ContentValues, key: String, data: JsonObject) {
        if (data.get(key) !== null && data.get(key).isJsonNull) {
            contentValues.put(key, null as String?)
        }
        else {
            contentValues.put(key, data.get(key)?.asString)
        }
    }

    /**
     * JSON null becomes NULL, a number is stored as that integer, and other values go through
     * asBoolean: true becomes 1 and false becomes 0. A string such as "true" parses to 1.
     */
    private fun putBooleanContentValue(data: JsonObject, key: String, contentValues: ContentValues) {
        try {
            if (data.get(key) !== null && data.get(key).isJsonNull) {
                contentValues.put(key, null as Int?)
            }
            else if (data.get(key).isJsonPrimitive && data.get(key).asJsonPrimitive.isNumber) {
                putIntContentValue(contentValues, key, data)
            }
            else if (data.get(key).asBoolean) {
                contentValues.put(key, 1)
            } else {
                contentValues.put(key, 0)
            }
        }
        catch (e: ClassCastException) {  //In case the value actually is an integer
            // Falls back to integer conversion when asBoolean throws ClassCastException for the
            // element's kind.
            putIntContentValue(contentValues, key, data)
        }
    }

    /**
     * JSON null becomes NULL. Otherwise Gson's asInt converts the primitive, so a numeric string
     * such as "5" is stored as 5.
     */
    private fun putIntContentValue(contentValues: ContentValues, key: String, data: JsonObject) {
        if (data.get(key) !== null && data.get(key).isJsonNull) {
            contentValues.put(key, null as Int?)
        }
        else {
            contentValues.put(key, data.get(key)?.asInt)
        }
    }

    /**
     * Same null handling as the integer and string writers, storing the value as a double.
     */
    private fun putDoubleContentValue(contentValues: ContentValues, key: String, data: JsonObject) {
        if (data.get(key) !== null && data.get(key).isJsonNull) {
            contentValues.put(key, null as Double?)
        }
        else {
            contentValues.put(key, data.get(key)?.asDouble)
        }
    }

    /* delete all rows in the database */
    private fun deleteAllRows(table: String) {
        // Clears every row of the named table in one delete with no where clause; it is used for
        // qtype 4 entries.
        LogUtility.d(TAG, "deleteAllRows, table: $table")
        db!!.delete(table, null, null)
    }
}

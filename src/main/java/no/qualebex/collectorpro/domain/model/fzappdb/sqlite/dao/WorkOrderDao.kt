/*
 * Reads and writes rows of the WorkOrders table for callers that pass in an open SQLiteDatabase
 * and, for most methods, a log tag used when an SQLiteException is caught. The object keeps no
 * state of its own: each method runs one or two statements on the given database and returns one
 * of four things: a Cursor the caller must close, a count, a JSONArray parsed from a stored text
 * column, or nothing. Rows are found by their UniqueId text, and the upsert also matches on
 * FunctionTypeId. The filtered list reads a per-function filter set and sort choice from
 * MobileDataFieldSettingDao, WorkOrderFilterDao and WorkOrderSortingDao, turns them into SQL
 * fragments and joins Functions and FunctionPermission so that only rows whose status is permitted
 * are returned.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteStatement
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import no.qualebex.collectorpro.Config.Status
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.ModelUtility
import org.json.JSONArray
import org.json.JSONException
import no.qualebex.collectorpro.Config

/**
 * Holds the WorkOrders column names as compile-time constants so every query below is built from
 * the same spellings.
 */
object WorkOrderDao {
    // Table WorkOrders
    const val DB_WO_TABLE: String = "WorkOrders"
    const val DB_WO_ID: String = "_id"
    const val DB_WO_GUID: String = "UniqueId"
    const val DB_WO_TITLE: String = "Title"
    const val DB_WO_DESCRIPTION: String = "Description"
    const val DB_WO_FUNCID: String = "FunctionTypeId"
    const val DB_WO_PROJECT: String = "Project"
    const val DB_WO_PREVIEW: String = "Preview"
    const val DB_WO_STATUS: String = "Status"
    const val DB_WO_EST_START: String = "EstimatedStartDate"
    const val DB_WO_EST_END: String = "EstimatedEndDate"
    const val DB_WO_CREATED_DATE: String = "CreatedDate"
    const val DB_WO_MODIFIED_DATE: String = "ModifiedDate"
    const val DB_WO_FILES: String = "files"
    const val DB_WO_ASSIGNEDUSERID: String = "AssignedUserId"
    const val DB_WO_ASSIGNEDUSERIDS: String = "AssignedUserIds"

    /**
     * Returns the open cursor to the caller, who must close it; returns null only when the query
     * throws SQLiteException. A null guid is turned into the text "null" by toString and is bound
     * as that value.
     */
    fun getWorkOrder(guid: String?, db: SQLiteDatabase, tag: String): Cursor? {
        var cur: Cursor? = null
        try {
            cur = db.query(
                DB_WO_TABLE, null,
                "$DB_WO_GUID=?", arrayOf(guid.toString()), null, null, null
            )
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }
        return cur
    }

    //Get work order Preview and convert to JSONArray
    fun getWorkOrderPreviewJsonArray(guid: String?, db: SQLiteDatabase, tag: String): JSONArray {
        var cur: Cursor? = null
        var previewString: String? = null
        try {
            cur = db.query(
                DB_WO_TABLE,
                arrayOf(DB_WO_PREVIEW),
                "$DB_WO_GUID=?", arrayOf(guid.toString()), null, null, null
            )
            if (cur != null && cur.moveToFirst()) {
                val col: Int = cur.getColumnIndexOrThrow(DB_WO_PREVIEW)
                previewString = cur.getString(col)
            }
            if (previewString != null) {
                // Returning inside try still runs the finally block, so the cursor is closed on
                // every path.
                return JSONArray(previewString)
            }
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        } finally {
            cur?.close()
        }
        return JSONArray()
    }

    //Get all work orders
    fun getAllWorkOrders(db: SQLiteDatabase): Cursor? {
        return db.query(
            DB_WO_TABLE, null,
            null, null, null, null, null
        )
    }

    //Update work order with guid, with info about what project it belongs to
    fun updateProjectIdForWorkOrder(guid: String?, projectId: Int, db: SQLiteDatabase) {
        val values = ContentValues()
        values.put(DB_WO_PROJECT, projectId)
        db.update(DB_WO_TABLE, values, "$DB_WO_GUID=?", arrayOf(guid.toString()))
    }

    /**
     * Replaces the _id value of the row found by guid, so any stored reference to the old _id no
     * longer points at this row.
     */
    fun updateWoIdForWorkOrder(id: Int, guid: String, db: SQLiteDatabase) {
        val values = ContentValues()
        values.put(DB_WO_ID, id)
        db.update(DB_WO_TABLE, values, "$DB_WO_GUID=?", arrayOf(guid))
    }

    //This function creates a new task and sets up a minimum of information later to be edited
    //to this work order entry in WorkOrders table
    fun createNewWorkOrder(
        db: SQLiteDatabase, guid: String?, woTitleString: String?,
        woDescriptionString: String?, funcNameId: Int
    ) {
        // A new formatter is built on each call, and the same timestamp string is written to both
        // CreatedDate and ModifiedDate.
        val dateFormatter: DateFormat = SimpleDateFormat(Config.DATETIME_FORMAT_ISO)
        val currentDateTimeString: String = dateFormatter.format(Date())
        val values = ContentValues()
        values.put(DB_WO_MODIFIED_DATE, currentDateTimeString)
        values.put(DB_WO_CREATED_DATE, currentDateTimeString)
        values.put(DB_WO_GUID, guid)
        values.put(DB_WO_TITLE, woTitleString)
        values.put(DB_WO_DESCRIPTION, woDescriptionString)
        values.put(DB_WO_FUNCID, funcNameId)
        values.put(DB_WO_STATUS, Status.ACCEPTED.id)
        // The row id returned by insert is discarded, so a failed insert is not reported to the
        // caller.
        db.insert(DB_WO_TABLE, null, values)
    }

    fun removeWorkOrder(db: SQLiteDatabase, guid: String): Int {
        // Returns 0 when no row has the guid, or the number of rows removed when several share it.
        val rowsDeleted: Int = db.delete(DB_WO_TABLE, "$DB_WO_GUID=?", arrayOf(guid))
        return rowsDeleted
    }

    //Checks number of work orders by function Id
    fun getNewWoCountByFuncId(funcId: Int, db: SQLiteDatabase, tag: String): Int {
        val sqlQuery =
            "SELECT * FROM $DB_WO_TABLE WHERE $DB_WO_FUNCID=$funcId " +
                "AND $DB_WO_STATUS IN (" +
                "${Status.CREATED.id},"    +
                "${Status.ALLOCATED.id},"  +
                "${Status.DOWNLOADED.id}," +
                "${Status.SEEN.id},"       +
                "${Status.READ.id},"       +
                "${Status.UPDATEDONWEB.id}" + ")"

        return try {
            // The count comes from cursor.count, which walks the whole result; use closes the
            // cursor before the value is returned.
            db.rawQuery(sqlQuery, null).use { cursor ->
                cursor.count
            }
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
            // A failed query also returns 0, the same as an empty result, so callers cannot tell
            // the two apart.
            0
        }
    }

    //Checks all work orders
    fun getAllNewWoCount(db: SQLiteDatabase, tag: String): Int {
        val sqlQuery =
            "SELECT * FROM $DB_WO_TABLE " +
                "WHERE $DB_WO_STATUS IN (" +
                "${Status.CREATED.id},"    +
                "${Status.ALLOCATED.id},"  +
                "${Status.DOWNLOADED.id}," +
                "${Status.SEEN.id},"       +
                "${Status.READ.id},"       +
                "${Status.UPDATEDONWEB.id}" + ")"

        return try {
            db.rawQuery(sqlQuery, null).use { cursor ->
                cursor.count
            }
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
            0
        }
    }

    //Fetch file list name by GUID
    fun getFileListByGuid(guid: String?, db: SQLiteDatabase, tag: String): JSONArray  {
        // Only the files column is selected, so it is read at index 0 below.
        val sqlQuery = "SELECT $DB_WO_FILES FROM $DB_WO_TABLE WHERE $DB_WO_GUID=?"
        try {
            db.rawQuery(sqlQuery, arrayOf(guid.toString())).use { cursor ->
                val fileNames = if (cursor.moveToFirst()) cursor.getString(0) else ""

                fileNames?.let {
                    // Text of five characters or fewer is not parsed; for example "[]" has length
                    // 2 and falls through to the empty JSONArray at the end.
                    if (it.length > 5) {
                        // The early return leaves the use block, which closes the cursor first.
                        return JSONArray(it)
                    }
                }
            }
        } catch (ex: SQLiteException) {
            LogUtility.e(tag, ex)
        } catch (e: JSONException) {
            LogUtility.e(tag, e)
        }

        return JSONArray()
    }

    /**
     * Updates the row matching both guid and functionId, and inserts a new row when none matched.
     * It returns the number of updated rows on the update path, or the new row id from
     * executeInsert as an Int on the insert path, so the value means different things.
     */
    fun upsertWorkOrderRecord(
        db: SQLiteDatabase,
        id: Int,
        title: String,
        description: String,
        status: Int,
        estimatedStartDate: String,
        estimatedEndDate: String,
        modifiedDate: String,
        createdDate: String,
        assignedUserIds: String,
        guid: String,
        functionId: Int,
        projectId: Int,
        preview: String,
        functionDataFiles: String,
    ): Int {
        // The bind numbers below follow the placeholder order here: 1 to 12 are the SET values and
        // 13 and 14 are the WHERE keys.
        val updateSql: String = "UPDATE $DB_WO_TABLE SET " +
                "$DB_WO_ID=? ," +
                "$DB_WO_TITLE=? ," +
                "$DB_WO_DESCRIPTION=? ," +
                "$DB_WO_STATUS=? ," +
                "$DB_WO_EST_START=? ," +
                "$DB_WO_EST_END=? ," +
                "$DB_WO_MODIFIED_DATE=? ," +
                "$DB_WO_CREATED_DATE=? ," +
                "$DB_WO_ASSIGNEDUSERIDS=? ," +
                "$DB_WO_PROJECT=? ," +
                "$DB_WO_FILES=? ," +
                "$DB_WO_PREVIEW=? " +
                "WHERE $DB_WO_GUID=? AND $DB_WO_FUNCID=?"

        val updateWoRecord: SQLiteStatement = db.compileStatement(updateSql)
        updateWoRecord.bindLong(1, id.toLong())
        updateWoRecord.bindString(2, title)
        updateWoRecord.bindString(3, description)
        updateWoRecord.bindLong(4, status.toLong())
        updateWoRecord.bindString(5, estimatedStartDate)
        updateWoRecord.bindString(6, estimatedEndDate)
        updateWoRecord.bindString(7, modifiedDate)
        updateWoRecord.bindString(8, createdDate)
        updateWoRecord.bindString(9, assignedUserIds)
        updateWoRecord.bindLong(10, projectId.toLong())
        updateWoRecord.bindString(11, functionDataFiles)
        updateWoRecord.bindString(12, preview)
        updateWoRecord.bindString(13, guid)
        updateWoRecord.bindLong(14, functionId.toLong())
        // use closes the compiled statement after it runs, even if it throws.
        val retVal: Int = updateWoRecord.use { it.executeUpdateDelete() }

        if (retVal == 0) { // no row updated, insert instead
           // The insert binds below follow the position of each column in this array, so the array
           // and the bindings must be changed together.
           val insertSql: String =
               ModelUtility.createInsert(
                   DB_WO_TABLE, arrayOf(
                       DB_WO_ID,
                       DB_WO_GUID,
                       DB_WO_TITLE,
                       DB_WO_DESCRIPTION,
                       DB_WO_FUNCID,
                       DB_WO_STATUS,
                       DB_WO_EST_START,
                       DB_WO_EST_END,
                       DB_WO_MODIFIED_DATE,
                       DB_WO_CREATED_DATE,
                       DB_WO_ASSIGNEDUSERIDS,
                       DB_WO_PROJECT,
                       DB_WO_FILES,
                       DB_WO_PREVIEW
               ))

           val insertWoRecord: SQLiteStatement = db.compileStatement(insertSql)
           insertWoRecord.bindLong(1, id.toLong())
           insertWoRecord.bindString(2, guid)
           insertWoRecord.bindString(3, title)
           insertWoRecord.bindString(4, description)
           insertWoRecord.bindLong(5, functionId.toLong())
           insertWoRecord.bindLong(6, status.toLong())
           insertWoRecord.bindString(7, estimatedStartDate)
           insertWoRecord.bindString(8, estimatedEndDate)
           insertWoRecord.bindString(9, modifiedDate)
           insertWoRecord.bindString(10, createdDate)
           insertWoRecord.bindString(11, assignedUserIds)
           insertWoRecord.bindLong(12, projectId.toLong())
           insertWoRecord.bindString(13, functionDataFiles)
           insertWoRecord.bindString(14, preview)
           // executeInsert returns a Long row id, which toInt narrows; on failure Android returns
           // -1.
           return insertWoRecord.use { it.executeInsert().toInt() }
        }

        return retVal
    }

    fun isWorkOrderAssigned(
        database: SQLiteDatabase,
        funcNameId: Int,
        workOrderId: String?,
        tag: String
    ): Boolean {
        // Returns true when the guid has a row whose function is funcNameId. The WHERE test on
        // f._id drops the unmatched rows of the outer join, so a row with no matching Functions
        // entry returns false.
        return try {
            val query = "SELECT WOL.$DB_WO_ID " +
                "FROM $DB_WO_TABLE WOL " +
                "LEFT OUTER JOIN Functions f ON WOL.$DB_WO_FUNCID= f._id " +
                "WHERE f._id = $funcNameId AND WOL.$DB_WO_GUID= ? " +
                "ORDER BY WOL.$DB_WO_ID DESC LIMIT 1"

            // moveToFirst is true when at least one row came back; use closes the cursor after the
            // result is taken.
            database.rawQuery(query, arrayOf(workOrderId.toString())).use { cursor ->
                cursor.moveToFirst()
            }
        } catch (ex: SQLiteException) {
            LogUtility.e(tag, ex)
            false
        }
    }

    /**
     * Has no catch, so an SQLiteException from the query reaches the caller.
     */
    fun getCurrentStatusForWorkOrder(database: SQLiteDatabase, guid: String): Int {
        // Stays 0 when no row matches the guid.
        var status: Int = 0
        database.query(
            DB_WO_TABLE,
            null,
            "$DB_WO_GUID=?", arrayOf(guid), null, null, null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                val indexForColumnName: Int = cursor.getColumnIndexOrThrow(DB_WO_STATUS)
                status = cursor.getInt(indexForColumnName)
            }
        }

        // A missing row and a stored status of 0 both end up as Status.CREATED.id.
        if (status == 0) {
            status = Status.CREATED.id //Default status when none is stored
        }

        return status
    }

    /**
     * Builds one WHERE clause from the function's saved filters and one ORDER BY from its saved
     * sort, then returns an open cursor the caller must close, or null on SQLiteException.
     */
    fun getFilteredAndSortedWorkOrderListWithReadOrWritePermission(
        functionNameId: Int,
        database: SQLiteDatabase,
        tag: String
    ): Cursor? {
        // Each builder below reads its own filter value only when its key is in this set and
        // otherwise returns "" (or two "" values), which adds nothing to the query.
        val selectedFilterList = MobileDataFieldSettingDao.getFilterTypesForFunctionId(database, functionNameId, tag)

        val filterByStatusQuery: String = buildStatusFilterQueryForWorkOrderList(selectedFilterList, database, functionNameId)
        val filterByTitleQuery: String = buildTitleFilterQueryForWorkOrderList(selectedFilterList, database, functionNameId)
        val filterByFunctionDataIdQuery: String = buildFunctionDataIdFilterQueryForWorkOrderList(selectedFilterList, database, functionNameId)
        val (filterByEstimatedStartDateFromQuery: String, filterByEstimatedStartDateToQuery: String) =
            buildEstimatedStartDateFromToFilterQueryForWorkOrderList(selectedFilterList, database, functionNameId)
        val (filterByEstimatedEndDateFromQuery: String, filterByEstimatedEndDateToQuery: String) =
            buildEstimatedEndDateFromToFilterQueryForWorkOrderList(selectedFilterList, database, functionNameId)
        val (filterByCreatedDateFromQuery: String, filterByCreatedDateToQuery: String) =
            buildCreatedDateFromToFilterQueryForWorkOrderList(selectedFilterList, database, functionNameId)

        // first: sort field code, second: sort order code
        val sortMap: Pair<Int, Int> = WorkOrderSortingDao.getSortedByValue(database, functionNameId)
        // Sort field code 1 orders by Status, 2 by EstimatedStartDate and 3 by EstimatedEndDate;
        // any other code, including none saved, orders by _id.
        val sortParameter: String =
            when (sortMap.first) {
                1 -> "WOL.$DB_WO_STATUS"
                2 -> "WOL.$DB_WO_EST_START"
                3 -> "WOL.$DB_WO_EST_END"
                else -> "WOL.$DB_WO_ID"
            }

        // Only code 1 gives ascending order; 0 and every other value give descending.
        val sortOrder: String =
            when(sortMap.second) {
                1 -> "ASC"
                0 -> "DESC"
                else -> "DESC"
            }

        val filteredAndSortedWorkOrderList: Cursor?

        try {
            // The status fragment is placed before f._id because it ends in "AND". Every other
            // fragment starts with "AND" and ends in a space, so they can be joined in any order.
            // DISTINCT removes repeats that arise when several FunctionPermission rows match the
            // same work order.
            val query = "SELECT DISTINCT WOL.*, f.Type,f.FormId,f.WorkFlowId, f.Name " +
                "FROM $DB_WO_TABLE WOL " +
                "LEFT OUTER JOIN Functions  f ON WOL.$DB_WO_FUNCID= f._id " +
                "JOIN  FunctionPermission on FunctionPermission.FunctionId= f._id " +
                "WHERE $filterByStatusQuery f._id =$functionNameId " +
                filterByTitleQuery +
                filterByFunctionDataIdQuery +
                filterByEstimatedStartDateFromQuery +
                filterByEstimatedStartDateToQuery +
                filterByEstimatedEndDateFromQuery +
                filterByEstimatedEndDateToQuery +
                filterByCreatedDateFromQuery +
                filterByCreatedDateToQuery +
                "AND WOL.$DB_WO_STATUS == FunctionPermission.StatusNumber " +
                "AND (PermissionValue & 1 > 0 OR PermissionValue & 2 > 0) " +
                "ORDER BY $sortParameter $sortOrder"

            filteredAndSortedWorkOrderList = database.rawQuery(query, null)
        } catch (ex: SQLiteException) {
            LogUtility.e(tag, ex)
            return null
        }

        return filteredAndSortedWorkOrderList
    }

    /**
     * Reads a from/to pair for key -1004 and turns each non-empty side into a bound on
     * CreatedDate. The dates go into quoted SQL literals, so each single quote is doubled to keep
     * the text inside the literal.
     */
    private fun buildCreatedDateFromToFilterQueryForWorkOrderList(
        filterBySystemDataFieldList: Set<Int>,
        database: SQLiteDatabase,
        funcNameId: Int
    ): Pair<String, String> {
        val currentDateFieldFormValue =
            if (filterBySystemDataFieldList.contains(-1004) == true) {
                WorkOrderFilterDao.getCurrentDateFilterFromToValue(database, funcNameId, -1004)
            } else {
                null
            }
        val fromDate = currentDateFieldFormValue?.first
        // An empty or missing from value adds no lower bound, so a filter with only a to value
        // still narrows the list.
        val filterCreatedDateFrom =
            if (fromDate.isNullOrEmpty() == false) {
                "AND WOL.$DB_WO_CREATED_DATE >= '${fromDate?.replace("'", "''")}' "
            } else{
                ""
            }
        val toDate = currentDateFieldFormValue?.second
        val filterCreatedDateTo =
            if (toDate.isNullOrEmpty() == false) {
                "AND WOL.$DB_WO_CREATED_DATE <= '${toDate?.replace("'", "''")}' "
            } else {
                ""
            }

        return Pair(filterCreatedDateFrom, filterCreatedDateTo)
    }

    /**
     * Same as the CreatedDate builder but reads key -1013 and bounds EstimatedEndDate.
     */
    private fun buildEstimatedEndDateFromToFilterQueryForWorkOrderList(
        filterBySystemDataFieldList: Set<Int>,
        database: SQLiteDatabase,
        funcNameId: Int
    ): Pair<String, String> {
        val currentDateFieldFormValue =
            if (filterBySystemDataFieldList.contains(-1013) == true) {
                WorkOrderFilterDao.getCurrentDateFilterFromToValue(database, funcNameId, -1013)
            } else {
                null
            }
        val fromDate = currentDateFieldFormValue?.first
        val filterEstimatedEndDateFrom =
            if (fromDate.isNullOrEmpty() == false) {
                "AND WOL.$DB_WO_EST_END >= '${fromDate?.replace("'", "''")}' "
            } else {
                ""
            }
        val toDate = currentDateFieldFormValue?.second
        val filterEstimatedEndDateTo =
            if (toDate.isNullOrEmpty() == false) {
                "AND WOL.$DB_WO_EST_END <= '${toDate?.replace("'", "''")}' "
            } else {
                ""
            }

        return Pair(filterEstimatedEndDateFrom, filterEstimatedEndDateTo)
    }

    /**
     * Same as the CreatedDate builder but reads key -1012 and bounds EstimatedStartDate.
     */
    private fun buildEstimatedStartDateFromToFilterQueryForWorkOrderList(
        filterBySystemDataFieldList: Set<Int>,
        database: SQLiteDatabase,
        funcNameId: Int
    ): Pair<String, String> {
        val currentDateFieldFormValue =
            if (filterBySystemDataFieldList.contains(-1012) == true) {
                WorkOrderFilterDao.getCurrentDateFilterFromToValue(database, funcNameId, -1012)
            } else {
                null
            }
        val fromDate = currentDateFieldFormValue?.first
        val filterEstimatedStartDateFrom =
            if (fromDate.isNullOrEmpty() == false) {
                "AND WOL.$DB_WO_EST_START >= '${fromDate?.replace("'", "''")}' "
            } else {
                ""
            }
        val toDate = currentDateFieldFormValue?.second
        val filterEstimatedStartDateTo =
            if (toDate.isNullOrEmpty() == false) {
                "AND WOL.$DB_WO_EST_START <= '${toDate?.replace("'", "''")}' "
            } else {
                ""
            }

        return Pair(filterEstimatedStartDateFrom, filterEstimatedStartDateTo)
    }

    /**
     * Reads the key -1000 value and, if it parses as an Int, filters on _id. For example "12"
     * gives "AND WOL._id = 12 ", while "abc" or an empty value gives no filter.
     */
    private fun buildFunctionDataIdFilterQueryForWorkOrderList(
        filterBySystemDataFieldList: Set<Int>,
        database: SQLiteDatabase,
        funcNameId: Int
    ): String {
        val funcDataIdValue =
            if (filterBySystemDataFieldList.contains(-1000) == true) {
                val funcDataIdString = WorkOrderFilterDao.getFilterValue(database, funcNameId, -1000)
                // Check if the value is an int
                val intValue = funcDataIdString?.toIntOrNull()

                intValue
            } else {
                null
            }

        return if (funcDataIdValue != null) {
            "AND WOL.$DB_WO_ID = $funcDataIdValue "
        } else {
            ""
        }
    }

    /**
     * Reads the key -1001 value and matches it anywhere in the title. For example O'Neil becomes
     * '%O''Neil%'. A % or _ in the value still acts as a LIKE wildcard.
     */
    private fun buildTitleFilterQueryForWorkOrderList(
        filterBySystemDataFieldList: Set<Int>,
        database: SQLiteDatabase,
        funcNameId: Int
    ): String {
        val titleValue =
            if (filterBySystemDataFieldList.contains(-1001) == true) {
                WorkOrderFilterDao.getFilterValue(database, funcNameId, -1001)
            } else {
                null
            }

        return if (titleValue.isNullOrEmpty() == false) {
            "AND WOL.$DB_WO_TITLE LIKE '%${titleValue?.replace("'", "''")}%' "
        } else {
            ""
        }
    }

    /**
     * Reads the key -1006 value as a comma-separated list of statuses and builds an OR group that
     * ends in "AND", ready to sit before the f._id test.
     */
    private fun buildStatusFilterQueryForWorkOrderList(
        filterBySystemDataFieldList: Set<Int>,
        database: SQLiteDatabase,
        funcNameId: Int
    ): String {
        val statusFilterValueList =
            if (filterBySystemDataFieldList.contains(-1006) == true) {
                val statusFilterValues = WorkOrderFilterDao.getFilterValue(database, funcNameId, -1006)
                // Splitting an empty string gives one empty entry, which the loop skips, so the
                // result is "".
                statusFilterValues?.split(",") ?: emptyList()
            } else {
                emptyList()
            }

        val statusQuery = StringBuilder()

        var isFirstStatus = true
        for (status in statusFilterValueList) {
            // Empty entries are skipped, so "3,,5" yields only 3 and 5.
            if (status == "") {
                continue
            }

            if (isFirstStatus == false) {
                statusQuery.append(" OR ")
            }

            // Entries are inserted as they were stored, without parsing or quoting.
            statusQuery.append("WOL.$DB_WO_STATUS = $status")

            isFirstStatus = false
        }

        // wrap only when at least one status was added
        if (isFirstStatus == false) {
            // For "3,5" the result is "(WOL.Status = 3 OR WOL.Status = 5) AND".
            statusQuery.insert(0, "(")
            statusQuery.append(") AND")
        }

        return statusQuery.toString()
    }

    /**
     * Lists work orders from every function in one category that carries a permitted status, using
     * the same permission join and bit test as the filtered list but with no saved filters or
     * sort. It also selects more Functions columns and returns null on SQLiteException; the caller
     * must close the cursor.
     */
    fun getAllWorkOrderListForCategoryWithReadOrWritePermission(
        categoryId: Int,
        database: SQLiteDatabase,
        tag: String
    ): Cursor? {
        return try {
            // categoryId is an Int, so its interpolation adds only a number to the SQL.
            val query = "SELECT DISTINCT WOL.*, f.Type,f.FormId,f.WorkFlowId, f.Name, f.IsProjectRequired, " +
                "f.IsFixedTitle, f.ShowStatusOnMainForm, f.DayStartStatus, f.DayEndStatus " +
                "FROM $DB_WO_TABLE WOL " +
                "LEFT OUTER JOIN Functions f ON WOL.$DB_WO_FUNCID= f._id " +
                "JOIN  FunctionPermission on FunctionPermission.FunctionId= f._id " +
                "WHERE f.CategoryId =$categoryId " +
                "AND WOL.$DB_WO_STATUS == FunctionPermission.StatusNumber " +
                "AND (PermissionValue & 1 > 0 OR PermissionValue & 2 > 0) " +
                "ORDER BY _id DESC"

            database.rawQuery(query, null)
        } catch (ex: SQLiteException) {
            LogUtility.e(tag, ex)
            null
        }
    }

}

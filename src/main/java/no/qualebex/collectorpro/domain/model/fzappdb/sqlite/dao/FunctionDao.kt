/*
 * Reads and writes the Functions, FunctionPermission, Category and FunctionData tables through one
 * stateless object of static helpers. The lookup methods build SQL and run it through either a
 * DatabaseHelper or a raw SQLiteDatabase. Some return an open Cursor that the caller must close;
 * others read a single value and close their own cursor. FunctionData rows are keyed by Guid,
 * Formid and IndexNo, and their Data column holds a JSON array of field entries. The trip, index
 * and inspection writers set Uploaded to 0 so a row is sent again, and the setDataUploaded
 * overloads set it to 1 later. Most readers log SQLiteException through LogUtility and then fall
 * back to null, 0, false, an empty string or an empty array instead of throwing.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteStatement

import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Date

import no.qualebex.collectorpro.Config
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.ModelUtility
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.DataFieldDataDto

import org.json.JSONArray
import org.json.JSONException

/**
 * Holds no state, so any thread may call it with its own database handle. Whether calls from
 * several threads can run side by side depends on the handle passed in.
 */
object FunctionDao {
    /**
     * Column names of the FunctionData table, used both in ContentValues keys and in hand-built
     * WHERE clauses. Renaming one here changes every query that uses it, but not the literal
     * column names written out in upsertWorkOrderFunctionData.
     */
    const val DB_FUNCTIONDATA_ID = "_id"
    const val DB_FUNCTIONDATA_GUID = "Guid"
    const val DB_FUNCTIONDATA_FUNCID = "FunctionTypeId"
    const val DB_FUNCTIONDATA_FUNCTYPE = "FunctionType"
    const val DB_FUNCTIONDATA_INSPECTION = "Inspection"
    const val DB_FUNCTIONDATA_FORMID = "Formid"
    const val DB_FUNCTIONDATA_INDEX = "IndexNo"
    const val DB_FUNCTIONDATA_DATA = "Data"
    const val DB_FUNCTIONDATA_START = "Start"
    const val DB_FUNCTIONDATA_END = "End"
    const val DB_FUNCTIONDATA_CURRENTSTATUS = "CurrentStatus"
    const val DB_FUNCTIONDATA_SAVETIME = "SaveTime"
    const val DB_FUNCTIONDATA_UPLOADED = "Uploaded"
    const val DB_FUNCTIONDATA_PRIORITY = "Priority"
    const val DB_FUNCTIONDATA_PREVIEW = "Preview"
    const val DB_FUNCTIONDATA_USER = "User"
    const val DB_FUNCTIONDATA_PROJECT = "Project"
    const val DB_FUNCTIONDATA_TABLE = "FunctionData"

    /**
     * Returns the distinct categories that have at least one active function of the given type,
     * ordered by Category.Position. The cursor exposes only Category._id and Category.Name. It is
     * null when the query throws, and otherwise stays open for the caller to close.
     */
    @JvmStatic
    fun getCategories(
        funcType: Int,
        dbHelper: DatabaseHelper,
        tag: String
    ): Cursor? {
        // Stays null if rawQuery throws, which is the only failure signal the caller gets.
        var categoryCursor: Cursor? = null
        try {
            categoryCursor =
                dbHelper.rawQuery(
                    "SELECT DISTINCT "
                            + "Category._id"
                            + "," + "Category.Name"
                            + " FROM Category"
                            + " JOIN Functions"
                            + " ON " + "Category._id"
                            + "=" + "Functions.CategoryId"
                            + " WHERE " + "Functions.Type=?"
                            + " " +
                            " AND " + "Functions.IsActive=?"
                            + " " +
                            " ORDER BY " + "Category.Position",
                    arrayOf<String?>(
                        funcType.toString(),
                        "1"
                    )
                )
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }


        return categoryCursor
    }

    /**
     * Lists active functions in a category and type that grant the write bit for the starting
     * status, or for either of two statuses when building the created-work-orders list. When
     * hasParent is true, permissions are looked up through the function's ParentId, so a child
     * function inherits its parent's FunctionPermission rows. The cursor is open and positioned
     * before the first row.
     */
    @JvmStatic
    fun getFunctionListWithWritePermission(
        dbHelper: DatabaseHelper,
        catId: Int,
        funcType: Int,
        hasParent: Boolean,
        isCreatedWorkOrdersList: Boolean,
        tag: String
    ): Cursor? {
        var regTypeCursor: Cursor? = null
        try {
            // MAX(PermissionValue) is taken after the WHERE filter, so only permission rows that
            // already carry the write bit feed the maximum. For example, rows with values 1, 2 and
            // 6 give 6, because the row with 1 is dropped before grouping.
            val sql = StringBuilder("SELECT Functions._id")
                .append(",FormId")
                .append(",Name")
                .append(",MAX(PermissionValue) as PermissionValue")
                .append(", Functions._id as ")
                .append("Function_Id")
                .append(",Position")
                .append(",Functions.IsProjectRequired")
                .append(",Functions.IsFixedTitle")
                .append(",Functions.ShowStatusOnMainForm")
                .append(",Functions.DayStartStatus")
                .append(",Functions.DayEndStatus")
                .append("  FROM Functions")
                .append(" JOIN FunctionPermission" + " on" + " FunctionPermission.FunctionId=" + "Functions.")
                .append(if (hasParent) "ParentId " else "_id ")
                .append(" WHERE CategoryId=?")
                .append(" AND Type=?")
            // The status ids are appended as literal numbers rather than bound, so the three ?
            // placeholders stay in the fixed order CategoryId, Type, IsActive that the argument
            // array below relies on.
            if (isCreatedWorkOrdersList) {
                sql.append(" AND (FunctionPermission.StatusNumber=")
                    .append(Config.Status.CREATED.id)
                    .append(" OR FunctionPermission.StatusNumber=")
                    .append(Config.Status.ACCEPTED.id)
                    .append(")")
            } else {
                sql.append(" AND FunctionPermission.StatusNumber=")
                    .append(Config.Status.CREATED.id)
            }
            // 2 is the write permission bit
            sql.append(" AND Functions.IsActive=?")
                .append(" AND PermissionValue & ")
                .append(2)
                .append(" > 0")
                .append(" GROUP BY Functions._id,FormId,Name, Functions._id")
                .append(",Position")
                .append(" ORDER BY Position")

            // IsActive is bound as the string "1". SQLite compares it against the column by the
            // column's type affinity, so it matches an integer 1.
            regTypeCursor = dbHelper.rawQuery(
                sql.toString(),
                arrayOf<String>(catId.toString(), funcType.toString(), "1")
            )
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }

        return regTypeCursor
    }

    /**
     * Fetches one function row with its highest permission value across the two statuses, joined
     * through ParentId when hasParent is true. The returned cursor is already moved to its first
     * row, so the caller reads columns without calling moveToFirst. The caller still owns the
     * cursor and must close it.
     */
    fun getFunctionForCreatedOrAcceptedStatuses(
        dbHelper: DatabaseHelper,
        functionId: Int,
        hasParent: Boolean,
        tag: String
    ): Cursor? {
        var cursor: Cursor? = null
        try {
            // There is no GROUP BY, so MAX makes this an aggregate query. SQLite then returns
            // exactly one row even when nothing matches, with the selected columns NULL in that
            // case, so a row being present does not prove the function exists.
            val sql = StringBuilder("SELECT Functions._id")
                .append(",FormId")
                .append(",Name")
                .append(",MAX(PermissionValue) as PermissionValue")
                .append(", Functions._id as ")
                .append("Function_Id")
                .append(",Position")
                .append(",Functions.IsProjectRequired")
                .append(",Functions.IsFixedTitle")
                .append(",Functions.ShowStatusOnMainForm")
                .append(",Functions.DayStartStatus")
                .append(",Functions.DayEndStatus")
                .append("  FROM Functions")
                .append(" JOIN FunctionPermission" + " on" + " FunctionPermission.FunctionId=" + "Functions.")
                .append(if (hasParent) "ParentId " else "_id ")
                .append(" WHERE Functions._id=?")
                .append(" AND (FunctionPermission.StatusNumber=")
                .append(Config.Status.CREATED.id)
                .append(" OR FunctionPermission.StatusNumber=")
                .append(Config.Status.ACCEPTED.id)
                .append(") AND Functions.IsActive=?")

            cursor = dbHelper.rawQuery(
                sql.toString(),
                arrayOf<String>(functionId.toString(), "1")
            )
            // Moving to the first row inside the try means a query failure leaves the cursor null
            // instead of unpositioned.
            cursor.moveToFirst()
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }

        return cursor
    }

    /**
     * Reads Functions.DayStartStatus for one function id. The result is null when no row has that
     * id or the query fails, which lets callers tell "not found" apart from a stored value. The id
     * is an Int concatenated into the selection, so no quoting is needed.
     */
    fun getDayStartedStatus(functionId: Int, db: SQLiteDatabase, tag: String): Int? {
        var cursor: Cursor? = null
        var dayStartStatus: Int? = null
        try {
            cursor = db.query(
                "Functions",
                arrayOf("DayStartStatus"),
                "_id=" + functionId,
                null,
                null,
                null,
                null
            )

            // Only the first matching row is read; _id is expected to pick at most one.
            if (cursor.moveToFirst()) {
                dayStartStatus =
                    cursor.getInt(cursor.getColumnIndexOrThrow("DayStartStatus"))
            }

        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }

        cursor?.close()
        return dayStartStatus
    }

    /**
     * Reports whether the function row has a nonzero RememberLastUsedProject value. Any nonzero
     * integer, such as 1 or 2, counts as true. A missing row or a query error gives false. The
     * cursor is closed before returning on every path that does not throw a non-SQLite exception.
     */
    fun rememberLastUsedProject(functionTypeId: Int, db: SQLiteDatabase, tag: String): Boolean {
        var remember = false
        var cursor: Cursor? = null

        try {
            cursor = db.query(
                "Functions",
                arrayOf("RememberLastUsedProject"),
                "_id = $functionTypeId",
                null,
                null,
                null,
                null
            )
            if (cursor.moveToFirst()) {
                remember =
                    cursor.getInt(cursor.getColumnIndexOrThrow("RememberLastUsedProject")) != 0
            }
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }

        cursor?.close()
        return remember
    }

    /**
     * Looks up the PermissionValue bitmask for one function and one status number. It returns 0
     * when no row matches, and callers can test that as "no bits set". If several rows share the
     * function and status, only the first one the cursor yields is used.
     */
    fun getPermissionForStatus(
        dbHelper: DatabaseHelper,
        functionId: Int,
        currentStatus: Int,
        tag: String
    ): Int {
        var permission = 0
        var permCursor: Cursor? = null
        try {
            permCursor = dbHelper.rawQuery(
                "SELECT * from "
                        + "FunctionPermission"
                        + "  WHERE " + "FunctionId" + "=?"
                        + " AND " + "StatusNumber" + "=?",
                arrayOf<String>(functionId.toString(), currentStatus.toString())
            )
            if (permCursor.moveToFirst()) {
                permission =
                    permCursor.getInt(permCursor.getColumnIndexOrThrow("PermissionValue"))
            }
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }
        permCursor?.close()
        return permission
    }

    /**
     * Selects FunctionPermission rows whose PermissionValue equals the given value exactly, not by
     * bitmask. A request for 2 therefore does not return a row holding 6. The bound arguments
     * follow the placeholders in status, permission, function order.
     */
    fun getDataFieldPermissionsForStatusAndPermission(
        dbHelper: DatabaseHelper,
        functionId: Int,
        status: Int,
        permissionValue: Int,
        tag: String
    ): Cursor? {
        var cursor: Cursor? = null
        try {
            cursor = dbHelper.rawQuery(
                "SELECT * FROM FunctionPermission" +
                        " WHERE FunctionPermission.StatusNumber=? AND FunctionPermission.PermissionValue=? AND FunctionPermission.FunctionId=?"
                , arrayOf(status.toString(), permissionValue.toString(), functionId.toString())
            )
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }
        return cursor
    }

    /**
     * Returns every column of the active functions in a category and type, without consulting
     * FunctionPermission. The cursor is null on a query error and otherwise owned by the caller.
     */
    fun getRegType(
        dbHelper: DatabaseHelper,
        catId: Int,
        funcType: Int,
        tag: String
    ): Cursor? {
        var regTypeCursor: Cursor? = null
        try {
            regTypeCursor = dbHelper.rawQuery(
                "SELECT * from " + "Functions"
                        + " WHERE " + "CategoryId" + "=?"
                        + " AND " + "Type" + "=?"
                        + " AND Functions.IsActive=?",
                arrayOf<String?>(catId.toString(), funcType.toString(), "1")
            )
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }


        return regTypeCursor
    }

    /**
     * A narrower form of getFunctionListWithWritePermission. The join always goes through
     * Functions._id, the status is fixed in the SQL text, and only six columns are selected, so
     * callers must not read the IsProjectRequired or day-status columns from this cursor.
     */
    fun getRegTypeWithWritePermission(
        dbHelper: DatabaseHelper,
        catId: Int,
        funcType: Int,
        tag: String
    ): Cursor? {
        var regTypeCursor: Cursor? = null
        try {
            // 2 is the write permission bit, 10 the created status
            regTypeCursor = dbHelper.rawQuery(
                "SELECT Functions._id"
                        + ",FormId"
                        + ",Name"
                        + ",MAX(PermissionValue) as PermissionValue"
                        + ", Functions._id as " + "Function_Id"
                        + ",Position"
                        + " from " + "Functions"
                        + " JOIN FunctionPermission" + " on" + " FunctionPermission.FunctionId=" + "Functions._id"
                        + " WHERE " + "CategoryId" + "=?"
                        + " AND " + "Type" + "=?"
                        + " AND FunctionPermission.StatusNumber=10"
                        + " AND " + "Functions." + "IsActive" + "=?"
                        + " AND PermissionValue & " + 2 + " > 0"
                        + " GROUP BY Functions._id,FormId,Name, Functions._id"
                        + ",Position"
                        + " ORDER BY Position",
                arrayOf<String?>(catId.toString(), funcType.toString(), "1")
            )
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }

        return regTypeCursor
    }

    /**
     * Returns all FunctionData rows for a Guid that still have Uploaded=0, across every form and
     * index. The caller closes the cursor.
     */
    fun getDataNotUploaded(guid: String, db: SQLiteDatabase, tag: String): Cursor? {
        var cursor: Cursor? = null
        try {
            cursor = db.query(
                DB_FUNCTIONDATA_TABLE,
                null,
                DB_FUNCTIONDATA_GUID + "=?" + " AND " + DB_FUNCTIONDATA_UPLOADED + "=0",
                arrayOf(guid),
                null,
                null,
                null
            )
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }

        return cursor
    }

    /**
     * Marks every FunctionData row with this Guid as uploaded, whatever its form or index. Any
     * SQLite error reaches the caller, because there is no catch here.
     */
    fun setDataUploaded(guid: String, db: SQLiteDatabase) {
        val cv = ContentValues()
        cv.put(DB_FUNCTIONDATA_UPLOADED, 1)
        db.update(
            DB_FUNCTIONDATA_TABLE,
            cv,
            DB_FUNCTIONDATA_GUID + "=?",
            arrayOf(guid)
        )
    }

    /**
     * Marks a single row as uploaded, but only if its SaveTime still equals the value read before
     * sending. A row saved again in the meantime gets a new SaveTime and Uploaded=0 from the save
     * methods, so it no longer matches and stays queued for the next upload.
     */
    fun setDataUploaded(guid: String, formId: Int, index: Long, savedTime: String, db: SQLiteDatabase) {
        val cv = ContentValues()
        cv.put(DB_FUNCTIONDATA_UPLOADED, 1)
        db.update(
            DB_FUNCTIONDATA_TABLE,
            cv,
            DB_FUNCTIONDATA_GUID + "=?" + " AND " +
                    DB_FUNCTIONDATA_SAVETIME + "=?" + " AND " +
                    DB_FUNCTIONDATA_FORMID + "=" + formId + " AND " +
                    DB_FUNCTIONDATA_INDEX + "=" + index,
            arrayOf(guid, savedTime)
        )
    }

    /**
     * Parses the Data column of the row for one Guid, form and index into a JSONArray. It returns
     * null when the query fails, no row exists, or the stored text is not a JSON array. Only the
     * first matching row is parsed.
     */
    fun getPreviousDataArrayForIndex(
        UUID: String,
        formId: Int,
        index: Long,
        db: SQLiteDatabase,
        tag: String
    ): JSONArray? {
        var data: JSONArray? = null
        var cursor: Cursor? = null
        try {
            cursor = db.query(
                DB_FUNCTIONDATA_TABLE,
                null,
                DB_FUNCTIONDATA_GUID + "=?" + " AND " + DB_FUNCTIONDATA_FORMID + "=" + formId + " AND " + DB_FUNCTIONDATA_INDEX + "=" + index,
                arrayOf(UUID),
                null,
                null,
                null
            )
            LogUtility.i(tag, "getPreviousDataArrayForIndex >> UUID: " + UUID + ", formId: " + formId + ", index: " + index)
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }


        // The null check covers the case where db.query threw and the cursor was never assigned.
        if (cursor != null && cursor.moveToFirst()) {
            val jsondata = cursor.getString(cursor.getColumnIndexOrThrow(DB_FUNCTIONDATA_DATA))
            try {
                data = JSONArray(jsondata)
            } catch (e: JSONException) {
                LogUtility.e(tag, e)
            }

        }

        cursor?.close()
        return data
    }

    /**
     * Returns all FunctionData rows for a Guid. A null guid goes through toString() and is bound
     * as the text "null", so it only matches rows whose Guid holds that literal text.
     */
    fun getFunctionData(db: SQLiteDatabase, tag: String, guid: String?): Cursor? {
        var cursor: Cursor? = null
        try {
            cursor = db.query(
                "FunctionData",
                null,
                DB_FUNCTIONDATA_GUID + "=?",
                arrayOf(guid.toString()),
                null,
                null,
                null
            )
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }
        return cursor
    }

    /**
     * Parses Functions.Attachments for one function into a JSONArray. It always returns a non-null
     * array, which is empty when the row is missing, the column is NULL, the query fails, or the
     * text is not valid JSON. The finally block closes the cursor even on the early return inside
     * the try.
     */
    fun getFunctionsAttachments(db: SQLiteDatabase, tag: String, functionId: Int): JSONArray {
        var cursor: Cursor? = null
        try {
            // The id is wrapped in quotes, so the comparison is against a text literal. SQLite
            // converts it to match an integer-affinity _id column.
            cursor = db.query(
                "Functions",
                arrayOf("Attachments"),
                "_id" + "='" + functionId + "'",
                null,
                null,
                null,
                null
            )

            if (cursor.moveToFirst()) {
                val columnAttachments =
                    cursor.getString(cursor.getColumnIndexOrThrow("Attachments"))
                if (columnAttachments != null) {
                    return JSONArray(columnAttachments)
                }
            }
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        } catch (e: JSONException) {
            LogUtility.e(tag, e)
        } finally {
            cursor?.close()
        }

        return JSONArray()
    }

    /**
     * Returns every index row stored for a Guid and form, in whatever order SQLite yields them.
     * The three counting and value helpers below build on this query.
     */
    fun getPreviousDataForFormId(
        db: SQLiteDatabase,
        tag: String,
        guid: String?,
        formId: Int
    ): Cursor? {
        var cursor: Cursor? = null
        try {
            cursor = db.query(
                "FunctionData",
                null,
                DB_FUNCTIONDATA_GUID + "=?" + " AND " + DB_FUNCTIONDATA_FORMID + "=" + formId,
                arrayOf(guid.toString()),
                null,
                null,
                null
            )

        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }

        return cursor
    }

    /**
     * Counts the index rows of a form whose Data array has at least one element that is not a text
     * area. For example, rows holding types [19, 5], [19] and [] give 1. The inner break stops at
     * the first such element, so each row adds at most 1. A JSON error on any row ends the scan
     * and returns the count reached so far.
     */
    fun getPreviousDataForFormWithoutTextAreaCount(
        db: SQLiteDatabase,
        tag: String,
        guid: String,
        formId: Int
    ): Int {
        var count = 0
        var cursor: Cursor? = null
        try {
            cursor = getPreviousDataForFormId(db, tag, guid, formId)
            // The non-null assertion throws NullPointerException when the query failed. Neither
            // catch clause handles that exception, so it propagates to the caller.
            if (cursor!!.moveToFirst()) {
                do {
                    val jsonData = cursor.getString(cursor.getColumnIndexOrThrow(DB_FUNCTIONDATA_DATA))
                    val dataArray = JSONArray(jsonData)
                    for (j in 0 until dataArray.length()) {
                        val element = dataArray.getJSONObject(j)
                        // Data field type 19 is the text area
                        if (element.getInt("DataFieldTypeId") != 19) {
                            count++
                            break
                        }
                    }
                } while (cursor.moveToNext())
            }
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        } catch (e: JSONException) {
            LogUtility.e(tag, e)
        } finally {
            cursor?.close()
        }

        return count
    }

    /**
     * Returns the Value of the first entry whose DataFieldId matches, taken from the first row of
     * the form for this Guid. If there is no row, no match, or a JSON error, it returns an empty
     * string. getString also converts a non-string JSON value, such as the number 5, to its text
     * "5".
     */
    fun getValueForDataFieldInForm(
        db: SQLiteDatabase,
        tag: String,
        guid: String,
        formId: Int,
        dataFieldId: Int
    ): String {
        var value = ""
        var cursor: Cursor? = null
        try {
            cursor = getPreviousDataForFormId(db, tag, guid, formId)
            // Only the first cursor row is searched, so when a form has several indexes the result
            // depends on the order SQLite returns them in.
            if (cursor!!.moveToFirst()) {
                val jsonData = cursor.getString(cursor.getColumnIndexOrThrow(DB_FUNCTIONDATA_DATA))
                val dataArray = JSONArray(jsonData)
                for (j in 0 until dataArray.length()) {
                    val element = dataArray.getJSONObject(j)
                    if (element.getInt("DataFieldId") == dataFieldId) {
                        value = element.getString("Value")
                        break
                    }
                }
            }
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        } catch (e: JSONException) {
            LogUtility.e(tag, e)
        } finally {
            cursor?.close()
        }

        return value
    }

    /**
     * Get count of data that has been saved and found for FunctionType for each Index.
     * If form has no saved data under an index or if saved data is an empty array it doesn't count it.
     *
     * @return Number of indexes with saved data in Form.
     */
    fun getPreviousDataForFormCount(
        db: SQLiteDatabase,
        tag: String,
        guid: String,
        formId: Int
    ): Int {
        var count = 0
        var cursor: Cursor? = null
        try {
            cursor = getPreviousDataForFormId(db, tag, guid, formId)
            // An early JSON error exits the do/while through the catch, so the count is partial
            // rather than zero.
            if (cursor!!.moveToFirst()) {
                do {
                    val jsonData = cursor.getString(cursor.getColumnIndexOrThrow(DB_FUNCTIONDATA_DATA))
                    val data = JSONArray(jsonData)
                    if (data.length() > 0) {
                        count++
                    }
                } while (cursor.moveToNext())
            }
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        } catch (e: JSONException) {
            LogUtility.e(tag, e)
        } finally {
            cursor?.close()
        }

        return count
    }

    /**
     * Returns the row, or rows, for one exact Guid, form and index triple. formId and index are
     * concatenated as numbers, and only the Guid is bound.
     */
    fun getPreviousDataForFormIdAndIndex(
        db: SQLiteDatabase,
        tag: String,
        guid: String?,
        formId: Int,
        index: Long
    ): Cursor? {
        var cursor: Cursor? = null
        try {
            cursor = db.query(
                "FunctionData",
                null,
                DB_FUNCTIONDATA_GUID + "=?" + " AND " + DB_FUNCTIONDATA_FORMID + "=" + formId + " AND " + DB_FUNCTIONDATA_INDEX + "=" + index,
                arrayOf(guid.toString()),
                null,
                null,
                null
            )

        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }

        return cursor
    }

    /**
     * Returns the distinct _id and Name pairs of every Functions row, active or not, with no WHERE
     * clause. The cursor stays open for the caller.
     */
    fun getAllFunctionNamesForId(db: SQLiteDatabase, tag: String): Cursor? {
        var cursor: Cursor? = null
        try {
            cursor = db.query(
                true,
                "Functions",
                arrayOf("_id", "Name"),
                null,
                null,
                null,
                null,
                null,
                null
            )
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }
        return cursor
    }

    /**
     * Returns the Name of one function, or an empty string when there is no such id or the query
     * fails. Column 0 is Name because it is the only column requested.
     */
    fun getFunctionNameForFunctionId(db: SQLiteDatabase, tag: String, functionId: Int): String {
        var functionName = ""
        var cursor: Cursor? = null

        try {
            cursor = db.query(
                true,
                "Functions",
                arrayOf("Name"),
                "_id" + " = " + functionId,
                null,
                null,
                null,
                null,
                null
            )

            if (cursor != null && cursor.moveToFirst()) {
                functionName = cursor.getString(0)
            }
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }

        cursor?.close()
        return functionName
    }

    /**
     * Returns all index rows of a form for a Guid, sorted by IndexNo. Pass true to get the newest
     * first when IndexNo comes from currentTimeMillis, as in createOrUpdateIndex.
     */
    fun getPreviousDataForFormIdByIndex(
        db: SQLiteDatabase,
        tag: String,
        guid: String?,
        formId: Int,
        orderIndexByDescending: Boolean
    ): Cursor? {
        val order = if (orderIndexByDescending) "DESC" else "ASC"
        var cursor: Cursor? = null
        try {
            cursor = db.query(
                "FunctionData",
                null,
                DB_FUNCTIONDATA_GUID + "=?" + " AND " + DB_FUNCTIONDATA_FORMID + "=" + formId,
                arrayOf(guid.toString()),
                null,
                null,
                DB_FUNCTIONDATA_INDEX + " $order"
            )

        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }

        return cursor
    }

    /**
     * Returns every FunctionData row for a form across all Guids, newest SaveTime first. The ORDER
     * BY clause is placed inside the selection text. This works because the groupBy, having and
     * orderBy arguments are null, so nothing follows the WHERE text in the built SQL.
     */
    fun getAllWorkOrderFunctionDataForFormIdBySaveTime(
        db: SQLiteDatabase,
        tag: String,
        formId: Int
    ): Cursor? {

        var data: Cursor? = null

        try {
            data = db.query(
                DB_FUNCTIONDATA_TABLE,
                null,
                DB_FUNCTIONDATA_FORMID + "=" + formId + " ORDER BY " + DB_FUNCTIONDATA_SAVETIME + " DESC",
                null,
                null,
                null,
                null
            )

        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }
        return data
    }

    /**
     * Overwrites the Data of an existing trip row for one Guid, form and index, and refreshes
     * SaveTime. If no row matches, nothing is written and no row is inserted. Resetting Uploaded
     * to 0 puts the row back into getDataNotUploaded.
     */
    fun saveTripFunctionDataForIndex(regDataArr: JSONArray, db: SQLiteDatabase, tag: String, guid: String,
                                     formId: Int, index: Long) {
        LogUtility.i(tag, "saveData >> Trip Data : $regDataArr")

        val createdAt = SimpleDateFormat(Config.DATETIME_FORMAT_ISO).format(Date())

        val cv = ContentValues()
        cv.put(DB_FUNCTIONDATA_DATA, regDataArr.toString())
        cv.put(DB_FUNCTIONDATA_SAVETIME, createdAt)
        cv.put(DB_FUNCTIONDATA_UPLOADED, 0)
        cv.put(DB_FUNCTIONDATA_PRIORITY, 0)
        db.update(
            DB_FUNCTIONDATA_TABLE, cv,
            DB_FUNCTIONDATA_GUID + "=?" + " AND " + DB_FUNCTIONDATA_FORMID
                    + "=" + formId + " AND " + DB_FUNCTIONDATA_INDEX + "=" + index,
            arrayOf(guid)
        )
    }

    /**
     * Inserts a new trip row with FunctionType 3, CurrentStatus 0 and the index the caller
     * supplies. Unlike createOrUpdateIndex it writes no Preview. It never checks for an existing
     * row with the same Guid, form and index.
     */
    fun saveNewTrip(regDataArr: JSONArray, db: SQLiteDatabase, tag: String,
                    funcNameId: Int, guid: String?, formId: Int, index: Long) {
        LogUtility.i(tag, "saveNewIndexData >> Trip Data : $regDataArr")

        val createdAt = SimpleDateFormat(Config.DATETIME_FORMAT_ISO).format(Date())

        val cv = ContentValues()
        cv.put(DB_FUNCTIONDATA_DATA, regDataArr.toString())
        cv.put(DB_FUNCTIONDATA_SAVETIME, createdAt)
        cv.put(DB_FUNCTIONDATA_UPLOADED, 0)
        cv.put(DB_FUNCTIONDATA_PRIORITY, 0)
        cv.put(DB_FUNCTIONDATA_GUID, guid)
        cv.put(DB_FUNCTIONDATA_FUNCID, funcNameId)
        cv.put(DB_FUNCTIONDATA_FORMID, formId)
        cv.put(DB_FUNCTIONDATA_FUNCTYPE, 3)
        cv.put(DB_FUNCTIONDATA_CURRENTSTATUS, 0)
        cv.put(DB_FUNCTIONDATA_INDEX, index)
        db.insert(DB_FUNCTIONDATA_TABLE, null, cv)
    }

    /**
     * Saves one index of a form. With isUpdate it rewrites the matching row's data, preview and
     * identifying columns, but leaves IndexNo unchanged, because INDEX is put into the values only
     * on the insert path. Otherwise it inserts a new row whose IndexNo is the current time in
     * milliseconds.
     */
    fun createOrUpdateIndex(
        data: JSONArray,
        db: SQLiteDatabase,
        isUpdate: Boolean,
        dataPreview: String,
        guid: String?,
        funcNameId: Int,
        formId: Int,
        currentIndex: Long,
        tag: String
    ) {
        val createdAt = SimpleDateFormat(Config.DATETIME_FORMAT_ISO).format(Date())

        val cv = ContentValues()
        cv.put(DB_FUNCTIONDATA_DATA, data.toString())
        cv.put(DB_FUNCTIONDATA_SAVETIME, createdAt)
        cv.put(DB_FUNCTIONDATA_UPLOADED, 0)
        cv.put(DB_FUNCTIONDATA_PRIORITY, 0)
        cv.put(DB_FUNCTIONDATA_GUID, guid)
        cv.put(DB_FUNCTIONDATA_FUNCID, funcNameId)
        cv.put(DB_FUNCTIONDATA_FORMID, formId)
        cv.put(DB_FUNCTIONDATA_FUNCTYPE, 3)
        cv.put(DB_FUNCTIONDATA_CURRENTSTATUS, 0)
        cv.put(DB_FUNCTIONDATA_PREVIEW, dataPreview)

        // The update result is only logged. If no row matches currentIndex, nothing is saved and
        // no insert follows.
        if (isUpdate) {
            val res = db.update(
                DB_FUNCTIONDATA_TABLE,
                cv,
                DB_FUNCTIONDATA_GUID + "=?" + " AND " +
                        DB_FUNCTIONDATA_FORMID + "=" + formId + " AND " +
                        DB_FUNCTIONDATA_INDEX + "=" + currentIndex, arrayOf(guid.toString())
            )
            LogUtility.i(tag, "Update existing index - updated result: $res, guid : $guid, car change form id: $formId, index: $currentIndex, dataPreview:$dataPreview, data:$data")
        } else {
            val newIndex = System.currentTimeMillis()
            LogUtility.i(tag, "Create new index - guid : $guid, form id: $formId, new index: $newIndex, dataPreview:$dataPreview, data:$data")
            cv.put(DB_FUNCTIONDATA_INDEX, newIndex)
            db.insert(DB_FUNCTIONDATA_TABLE, null, cv)
        }
    }

    /**
     * Stamps End and SaveTime with the same moment for every index row of this Guid and form, then
     * queues them for upload again. One Date is formatted twice, so the two columns hold equal
     * text.
     */
    fun saveStopInspection(db: SQLiteDatabase, inspectionsGuid: String?, formId: Int) {
        val ft = SimpleDateFormat(Config.DATETIME_FORMAT_ISO)
        val d = Date()

        val cv = ContentValues()
        cv.put(DB_FUNCTIONDATA_END, ft.format(d))
        cv.put(DB_FUNCTIONDATA_SAVETIME, ft.format(d))
        cv.put(DB_FUNCTIONDATA_UPLOADED, 0)
        db.update(
            DB_FUNCTIONDATA_TABLE, cv,
            DB_FUNCTIONDATA_GUID + "=? AND " + DB_FUNCTIONDATA_FORMID
                    + "=" + formId,
            arrayOf(inspectionsGuid.toString())
        )
    }

    /**
     * Writes work-order data for one Guid, index, function and form. It tries an UPDATE first and
     * inserts only when no row matched. The update leaves Uploaded untouched, while a fresh insert
     * is marked Uploaded=1. It returns the number of updated rows, or the new row id from
     * executeInsert, which is -1 when the insert fails.
     */
    fun upsertWorkOrderFunctionData(
        db: SQLiteDatabase,
        guid: String,
        functionId: Int,
        formId: Int,
        index: Long,
        priority: Int,
        dataArray: List<DataFieldDataDto>,
        preview: String
    ): Int {
        val functionType = 3
        val updateQuery =
            "UPDATE ${DB_FUNCTIONDATA_TABLE} SET ${DB_FUNCTIONDATA_PRIORITY}=? ,${DB_FUNCTIONDATA_DATA}=? ,${DB_FUNCTIONDATA_PREVIEW}=? " +
                    "WHERE ${DB_FUNCTIONDATA_GUID}=? AND ${DB_FUNCTIONDATA_INDEX}=? AND ${DB_FUNCTIONDATA_FUNCID}=? AND ${DB_FUNCTIONDATA_FORMID}=?"
        // The bind positions below must follow the order of the ? marks: priority, data, preview,
        // then the four WHERE keys guid, index, functionId, formId.
        val updateStatement: SQLiteStatement = db.compileStatement(updateQuery)
        val gson = Gson()
        updateStatement.apply {
            bindLong(1, priority.toLong())
            bindString(2, gson.toJson(dataArray))
            bindString(3, preview)
            bindString(4, guid)
            bindLong(5, index)
            bindLong(6, functionId.toLong())
            bindLong(7, formId.toLong())
        }
        // The statement is closed in finally, so it is released even when executeUpdateDelete
        // throws.
        val rowsUpdated = try { updateStatement.executeUpdateDelete() } finally { updateStatement.close() }
        if (rowsUpdated != 0) return rowsUpdated
        // The literal column names must stay in step with the binds below: position 1 is Guid
        // through position 9 Uploaded. Reordering this array without reordering the binds would
        // write values into the wrong columns.
        val arr = arrayOf(
            "Guid",
            "FunctionTypeId",
            "FunctionType",
            "Formid",
            "IndexNo",
            "Data",
            "Priority",
            "Preview",
            "Uploaded"
        )
        val insertQuery =
            ModelUtility.createInsert(DB_FUNCTIONDATA_TABLE, arr)
        // createInsert is expected to emit one ? per column in array order, which is what the nine
        // bind calls assume.
        val insertStatement: SQLiteStatement = db.compileStatement(insertQuery)
        insertStatement.run {
            bindString(1, guid)
            bindLong(2, functionId.toLong())
            bindLong(3, functionType.toLong())
            bindLong(4, formId.toLong())
            bindLong(5, index)
            bindString(6, gson.toJson(dataArray))
            bindLong(7, priority.toLong())
            bindString(8, preview)
            bindLong(9, 1L)
        }
        val rowId = try { insertStatement.executeInsert() } finally { insertStatement.close() }
        // executeInsert returns a Long row id and toInt keeps only its low 32 bits. For ids within
        // the Int range the value is unchanged.
        return rowId.toInt()
    }

}

package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import java.text.SimpleDateFormat
import java.util.Date

import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.UpdateStatusDataDto
import no.qualebex.collectorpro.ui.dialogs.ChangeStatusDialogFragment

import org.json.JSONException
import no.qualebex.collectorpro.Config

/**
 * Database access object for status work order related procedures
 */
object StatusDao {

    const val DB_STATUSDATA_TABLE: String = "statusdata"
    const val DB_STATUSDATA_ID: String = "_id"
    const val DB_STATUSDATA_ORDERNO: String = "orderno"
    const val DB_STATUSDATA_STATUSID: String = "statusid"
    const val DB_STATUSDATA_COMMENT: String = "comment"
    const val DB_STATUSDATA_DATEANDTIME: String = "dateandtime"
    const val DB_STATUSDATA_UPLOADED: String = "uploaded"
    const val DB_STATUSDATA_FUNCTYPE: String = "functype"

    /**
     * Returns the newest row by _id for the order, skipping rows with statusid -1. Returns 0 when
     * no such row exists. A null id is bound as the text "null".
     */
    fun getLatestStatus(database:SQLiteDatabase,workOrderId : String?) : Int {
        var status = 0
        var cursor = database.query(DB_STATUSDATA_TABLE, null, DB_STATUSDATA_ORDERNO + " =? AND " + DB_STATUSDATA_STATUSID + " != -1", arrayOf(workOrderId.toString()), null, null, DB_STATUSDATA_ID + " DESC", "1")
        if (cursor.moveToFirst()) {
            status = cursor.getInt(cursor.getColumnIndexOrThrow(DB_STATUSDATA_STATUSID))
        }
        cursor.close()
        return status
    }

    fun getStatusListForFunctionName(
        database : SQLiteDatabase,
        funcNameId: Int
    ):Cursor
    {
        // The WHERE on WOT._id discards rows where the outer join found no function, so only
        // statuses of that function's workflow come back.
        return database.rawQuery("SELECT WFS._id ,WFS.Number,WFS.Name,WFS.ColorCode"+
                " FROM WorkFlowStatus WFS LEFT OUTER JOIN Functions WOT ON WFS.WorkFlowId =" +
                " WOT.WorkFlowId WHERE WOT._id =$funcNameId", null
        );
    }

    fun getStatusListForAllFunctionsInCategory(
        database : SQLiteDatabase,
        categoryId: Int
    ):Cursor
    {
        // Functions are the left side here, so a function whose workflow has no statuses still
        // yields one row with null status columns. Ordering by function id keeps each function's
        // rows together.
        return database.rawQuery("SELECT DISTINCT WOT._id AS functionId, WFS._id, WFS.Number, WFS.Name," +
                " WFS.ColorCode" +
                " FROM Functions WOT LEFT OUTER JOIN WorkFlowStatus WFS ON WOT.WorkFlowId =" +
                " WFS.WorkFlowId WHERE WOT.CategoryId = $categoryId ORDER BY WOT._id", null
        );
    }

    fun getStatusListWithPermission(
        database : SQLiteDatabase,
        funcNameId: Int
    ):Cursor?
    {
        // Stays null if the query throws, so callers must handle a null cursor and close a
        // non-null one.
        var cursor:Cursor? = null
        try {
            // The status Number is aliased as _id, so _id in this cursor is a status number, not a
            // row id. Only statuses with a FunctionPermission row for this function are returned.
            cursor = database.rawQuery("SELECT DISTINCT S.Name, S.Number as _id" +
                    " FROM  WorkFlowStatus AS S LEFT JOIN Functions AS F ON S.WorkFlowId = F.WorkFlowId JOIN  FunctionPermission on FunctionPermission.FunctionId= F._id " +
                    " WHERE ( F._id = $funcNameId)" +
                    " AND S.Number = FunctionPermission.StatusNumber",null)
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
        return cursor
    }

    fun getStatusColorsForFunction (
        database : SQLiteDatabase,
        status:Int,
        funcNameId: Int
        ) : Int {
        var cursor:Cursor? = null
        try {
            cursor = database.rawQuery("SELECT DISTINCT S.ColorCode" +
                    " FROM  WorkFlowStatus AS S LEFT JOIN Functions AS F"+
                    " ON S.WorkFlowId = F.WorkFlowId "+
                    " WHERE ( F._id = $funcNameId" +
                    " AND S.Number = $status);", null)
            // Maps the colour code to an index from 0 to 6. The match is exact and case-sensitive,
            // so "#ffffff" falls to the default. An unknown colour, no row and a query error all
            // return 1.
            if(cursor.moveToFirst()){
                val colorCode = cursor.getString(cursor.getColumnIndexOrThrow("ColorCode"))
                when(colorCode){
                    "#FFFFFF"->{
                        return 0
                    }
                    "#FCD108"->{
                        return 1
                    }
                    "#08B5FC"->{
                        return 2
                    }
                    "#FF00FF"->{
                        return 3
                    }
                    "#FF0000"->{
                        return 4
                    }
                    "#23FC08"->{
                        return 5
                    }
                    "#00FFFF"->{
                        return 6
                    }
                    else -> {
                        return 1
                    } }
            }
        }catch (e: SQLiteException) {
            e.printStackTrace()
        }
        finally {
            cursor?.close()
        }
        return 1
    }

    /**
     * Update the status of a work order in the database. Can be set as uploaded or not, depending
     * on if it has been sent to the server or not. Updates the current status of the workorder in
     * questions and inserts a new status row in the status table
     *
     * @param workOrderId   ID if work order to update
     * @param workOrderStatus    New work order status
     * @param localOnly     True if the status should be marked as uploaded, so it is not sent to the server
     *
     * @return  ID of the new inserted status in the status table
     */
    fun setStatusForWorkOrder (workOrderId: String?,
                               workOrderStatus: Int,
                               comment: String?,
                               localOnly: Boolean,
                               funcType : Int,
                               updateCurrent: Boolean,
                               context: Context,
                               tag : String): Long {
        // Writes local time with no zone offset, in the form yyyy-MM-ddTHH:mm:ss.
        val dateFormat = SimpleDateFormat(Config.DATETIME_FORMAT_ISO)

        val date = Date()
        val statusValues = ContentValues()
        statusValues.put(DB_STATUSDATA_ORDERNO, workOrderId)
        statusValues.put(DB_STATUSDATA_STATUSID, workOrderStatus)
        // With no comment, the column is left to its table default.
        if (comment != null) {
            statusValues.put(DB_STATUSDATA_COMMENT, comment)
        }
        statusValues.put(DB_STATUSDATA_DATEANDTIME, dateFormat.format(date))
        // Only rows with uploaded 0 are returned by the not-uploaded queries. Local-only rows are
        // stored as 1, so they are never sent.
        if (!localOnly) {
            statusValues.put(DB_STATUSDATA_UPLOADED, 0)
        } else {
            statusValues.put(DB_STATUSDATA_UPLOADED, 1)
        }
        statusValues.put(DB_STATUSDATA_FUNCTYPE, funcType)

        // insert returns -1 on failure, but the work order row is still updated below.
        val result = DatabaseHelper.getInstance(context).myWritableDatabase.insert(DB_STATUSDATA_TABLE, null, statusValues)
        // Rows with status -1 are stored in statusdata but never copied to WorkOrders, and
        // getLatestStatus ignores them.
        if (workOrderStatus != -1) {
            if(updateCurrent)
            updateCurrentStatusInWorkOrder(context, workOrderId, workOrderStatus,tag)
        }
        return result
    }

    /**
     * Update the database with the most recent work order status.
     *
     * @param guid               Id of the work order to update
     * @param status current status of the order
     * @return  True on success, false on fail
     */
    private fun updateCurrentStatusInWorkOrder(
        context: Context,
        guid: String?,
        status: Int,
        tag : String
    ): Boolean {
        LogUtility.i(tag,"updateCurrentStatusInWorkOrder >> workOrderId :" + guid + " workOrderStatus:" + status)
        val db = DatabaseHelper.getInstance(context).myWritableDatabase
        val woData = ContentValues()
        woData.put("Status", status)
        // True only if some row matched the UniqueId. A null guid is bound as the text "null" and
        // matches nothing real.
        val result = db.update("WorkOrders", woData, "UniqueId=?", arrayOf(guid.toString()))
        return result > 0
    }


    /**
     * Get all statuses connected to a work order that has been set locally, but not uploaded to
     * the server
     *
     * @param guid    ID of work order to get statuses from; all work orders if null or empty
     * @return  Cursor containing locally saved but not yet uploaded statuses.
     */
    fun getNotUploadedStatusForWorkOrder(db:SQLiteDatabase,guid : String?,tag : String):Cursor?{
        // Returns null if the query throws. The caller owns and must close a returned cursor.
        var cursor:Cursor? = null
        try {
            //guid is empty so fetching all records from statusdata table
            if (guid.isNullOrEmpty()) {
                cursor = db.query(DB_STATUSDATA_TABLE, null, DB_STATUSDATA_UPLOADED + "=0", null, null, null, null)
            }else {
                cursor = db.query(DB_STATUSDATA_TABLE, null, DB_STATUSDATA_UPLOADED + "=0 AND " +DB_STATUSDATA_ORDERNO + "=?", arrayOf(guid), null, null, null)
            }
            LogUtility.i(tag,"getNotUploadedStatusForWorkOrder() >> "+cursor?.count+" statuses found.")
        } catch (e: SQLiteException) {
            LogUtility.e(tag,e)
        } catch (e: NullPointerException) {
            LogUtility.e(tag,e)
        }
        return cursor
    }

    /**
     * This query is used to fetch all records from statusdata table irrespective of OrderNo means work order id
     */
    fun getAllStatusesNotUploaded(db:SQLiteDatabase,tag: String):Cursor?
    {
        var cursor:Cursor? = null
        try {
            cursor = db.query(DB_STATUSDATA_TABLE, null, DB_STATUSDATA_UPLOADED + "=0", null, null, null, null)
            LogUtility.i(tag,"getAllStatusesNotUploaded() >> "+cursor?.count+" statuses found.")
        } catch (e: SQLiteException) {
            LogUtility.e(tag,e)
        } catch (e: NullPointerException) {
            LogUtility.e(tag,e)
        }
        return cursor
    }

    /**
     * Modify the locally saved statuses that have been sent to the server by setting UPLOADED
     * to true in the database
     *
     * @param dataArray Uploaded statuses, each with work order id and status
     * @param db        Database to update
     * @param tag       Log tag
     */
    fun setStatusUploaded(dataArray: List<UpdateStatusDataDto>, db:SQLiteDatabase,tag : String) {
        try {
            // An empty list is only logged; the loop below then does nothing.
            if(dataArray.isEmpty()){
                LogUtility.i(tag,"setStatusUploaded >> Status data is empty")
            }
            for(dataObject in dataArray) {
                LogUtility.i(tag,"setStatusUploaded >> json: " + dataObject)
                // Rows are matched by order and status, not by _id, so every pending row with that
                // pair is marked, including repeats of the same status.
                val where = DB_STATUSDATA_ORDERNO + "=? AND " + DB_STATUSDATA_STATUSID + "=" + dataObject.status
                val statusValues = ContentValues()
                statusValues.put(DB_STATUSDATA_UPLOADED, 1)
                db.update(DB_STATUSDATA_TABLE, statusValues, where, arrayOf(dataObject.guid.toString()))
            }

        } catch (e: JSONException) {
            LogUtility.e(tag,e)
        }
    }

    fun getStatusesWithPermission(readableDatabase: SQLiteDatabase,
                                  funcNameId : Int,
                                  dayStartStatus :Int,
                                  dayEndStatus :Int,
                                  currentStatus : Int) : ArrayList<ChangeStatusDialogFragment.Status> {
        val statuses = ArrayList<ChangeStatusDialogFragment.Status>()
        // Transitions whose TransitionFrom is 0 are offered whatever the current status is. The
        // day start and day end targets are excluded only when they are non-zero.
        val cursor = readableDatabase.rawQuery("select DISTINCT F._id as functionId, " +
                " ST._id, ST.TransitionFrom, St.TransitionTo, ST.Name from StatusTransition as ST"+
                " join StatusTransitionPermission as STP on ST._id = STP.TransitionId " +
                " join Functions as F on STP.FunctionId= F._id " +
                " WHERE (( ST.TransitionFrom =" + currentStatus + " OR ST.TransitionFrom = 0)"+
                (if(dayStartStatus != 0) " AND ST.TransitionTo != $dayStartStatus" else "")+
                (if(dayEndStatus != 0) " AND ST.TransitionTo != $dayEndStatus" else "")+
                " AND functionId =" + funcNameId + ")", null)

        if (cursor.moveToFirst()) {
            do {
                // Each entry uses the target status number with the transition's Name as label. A
                // NULL Name throws at the non-null assertion.
                val statusNumber = cursor.getInt(cursor.getColumnIndexOrThrow("TransitionTo"))
                val label = cursor.getString(cursor.getColumnIndexOrThrow("Name"))
                statuses.add(
                    ChangeStatusDialogFragment.Status(
                        label!!,
                        statusNumber
                    )
                )
            } while (cursor.moveToNext())
        }
        cursor.close()
        return statuses
    }

}

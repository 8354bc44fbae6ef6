/*
 * Binds rows of a work order cursor to list item views. newView inflates the item layout once and
 * caches its child views in a WorkOrderHolder, which it stores as the view's tag. bindView reads
 * that tag back, so it depends on views created by newView. On each bind, the work order is first
 * marked as seen if no stored status is at or above seen. The latest status is then looked up in a
 * status list chosen by the row's function type id, or by key 0 for the regular list. The
 * estimated start and end dates are shown only when they are present.
 */
package no.qualebex.collectorpro.ui.workorder

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.TextView
import no.qualebex.collectorpro.Config
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.StatusDao
import no.qualebex.collectorpro.domain.utilities.StatusUtility
import no.qualebex.collectorpro.domain.utilities.TimeUtility

/**
 * Handles views of the work order list
 *
 * <pre>
 * View
 * ∟ ViewGroup
 * ⠀ ∟ AdapterView
 * ⠀ ⠀ ∟ AbsListView
 * ⠀ ⠀ ⠀ ∟ ListView ← ∟ CursorAdapter
 * </pre>
 *
 */
class WorkOrderListItemAdapter(
        private val context: Context,
        c: Cursor?,
        /*
     * Status lists (status number, name and color) keyed by function type id
     */
        private val statusMapOfLists: Map<Int, List<WorkOrderListBaseActivity.Status>>,
        private val isAllWorkOrdersList: Boolean,
        private val estStartString: String,
        private val estEndString: String,
        private val seenString: String,
        private val database: SQLiteDatabase,
        private val statusUploader: StatusUploader
) : CursorAdapter(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {

    companion object {

        /**
         * Map key for the status list used when the adapter is not showing all work orders. In
         * that case bindView uses this key instead of the row's function type id.
         */
        const val KEY_FOR_REGULAR_WORK_ORDER_LIST_STATUS_LIST = 0

        private const val TAG = "WorkOrderListItemAdapter"
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * @param view The [View] that was created by [newView]. Displays whatever is represented by [cursor]
     * @param cursor The [Cursor] from which we'll be extracting data.
     */
    override fun bindView(view: View, arg1: Context, cursor: Cursor) {
        // "UniqueId" is the key for the status lookups, while the "_id" column is what gets shown
        // as the visible id.
        val workOrderUid = cursor.getString(cursor.getColumnIndexOrThrow("UniqueId"))
        // Runs on every bind before the latest status is read below, so each time a row scrolls
        // back into view the statusdata query is repeated.
        changeWorkOrderStatusToSeen(cursor)
        // Cached values
        val holder = view.tag as WorkOrderHolder

        // Visible values
        holder.txtTitle!!.text = cursor.getString(cursor.getColumnIndexOrThrow("Title"))
        holder.txtDescription!!.text = cursor.getString(cursor.getColumnIndexOrThrow("Description"))
        holder.txtWoId!!.text = cursor.getString(cursor.getColumnIndexOrThrow("_id"))
        // This number is matched against each Status.statusNumber in setStatusUi.
        val statusNumber = StatusDao.getLatestStatus(this.database, workOrderUid)

        if (!isAllWorkOrdersList)
        //If we are getting our list as a specific Function type we don't need to display it
        {
            holder.txtFunctionType!!.visibility = View.GONE
            setStatusUi(holder.txtStatus, holder.viewStatusColor, statusNumber, statusMapOfLists[KEY_FOR_REGULAR_WORK_ORDER_LIST_STATUS_LIST])
        } else {
            // Rows here can have different function types, so the name and the status list are
            // resolved per row. A type id with no entry in the map gives a null list, and
            // setStatusUi then logs it and leaves the status blank.
            val functionTypeId = cursor.getInt(cursor.getColumnIndexOrThrow("FunctionTypeId"))
            holder.txtFunctionType!!.text = FunctionDao.getFunctionNameForFunctionId(database, TAG, functionTypeId)
            holder.txtFunctionType!!.visibility = View.VISIBLE
            setStatusUi(holder.txtStatus, holder.viewStatusColor, statusNumber, statusMapOfLists[functionTypeId])
        }

        // Both null and empty strings hide the label. Otherwise the prefix string is joined to the
        // formatted date. Setting GONE matters because a recycled view keeps the visibility it had
        // for an earlier row.
        if (cursor.getString(cursor.getColumnIndexOrThrow("EstimatedStartDate")) != null && cursor.getString(cursor.getColumnIndexOrThrow("EstimatedStartDate")) != "") {
            holder.txtEstimationStart!!.text = this.estStartString + TimeUtility.isoToDateConvertor(cursor.getString(cursor.getColumnIndexOrThrow("EstimatedStartDate")), Config.DATETIME_FORMAT_WITHOUT_SEC)
            holder.txtEstimationStart!!.visibility = View.VISIBLE
        } else {
            holder.txtEstimationStart!!.visibility = View.GONE
        }
        if (cursor.getString(cursor.getColumnIndexOrThrow("EstimatedEndDate")) != null && cursor.getString(cursor.getColumnIndexOrThrow("EstimatedEndDate")) != "") {
            holder.txtEstimationEnd!!.text = this.estEndString + TimeUtility.isoToDateConvertor(cursor.getString(cursor.getColumnIndexOrThrow("EstimatedEndDate")), Config.DATETIME_FORMAT_WITHOUT_SEC)
            holder.txtEstimationEnd!!.visibility = View.VISIBLE
        } else {
            holder.txtEstimationEnd!!.visibility = View.GONE
        }
    }

    /**
     * Called only when the list has no view to recycle, so the findViewById lookups happen once
     * per created view rather than once per bind.
     */
    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.workorderlist_item, parent, false)
        val holder = WorkOrderHolder()

        holder.viewStatusColor = view.findViewById<View>(R.id.status_color) //Displays status color
        holder.txtStatus = view.findViewById<TextView>(R.id.txt_status) //Displays status as string
        holder.txtTitle = view.findViewById<TextView>(R.id.txtWorkOrder) //Displays Title of work order
        holder.txtDescription = view.findViewById<TextView>(R.id.txtWorkOrderdescription)
        holder.txtWoId = view.findViewById<TextView>(R.id.txtWorkOrderId)
        holder.txtEstimationStart = view.findViewById<TextView>(R.id.txtestimationstart)
        holder.txtEstimationEnd = view.findViewById<TextView>(R.id.txtestimationend)
        holder.txtFunctionType = view.findViewById<TextView>(R.id.txt_function_type)

        // bindView casts this tag back to WorkOrderHolder, so any view without it would fail that
        // cast.
        view.tag = holder
        return view
    }

    /**
     * Clears the text and color first, so a recycled view never keeps the previous row's status
     * when this call returns early or finds no match.
     */
    private fun setStatusUi(statusTv: TextView?, colorView: View?, statesNumber: Int, statusList: List<WorkOrderListBaseActivity.Status>?) {
        // Finds correct status from the list and sets correct name and color to the UI

        statusTv?.text = ""
        // This neutral color stays when the list is null or no entry matches.
        colorView?.setBackgroundResource(R.color.field_disabled)

        if (statusList == null) {
            LogUtility.e(TAG, "Status list is null")
            return
        }

        for (i in statusList.indices) {
            val status = statusList[i]

            // There is no break, so if several entries share the number, the last one wins. If
            // none match, the status text and color stay cleared.
            if (status.statusNumber == statesNumber) {
                statusTv!!.text = status.name
                // Color.parseColor throws IllegalArgumentException for a color string it cannot
                // parse, and nothing here catches it.
                colorView!!.setBackgroundColor(Color.parseColor(status.color))
            }
        }
    }

    // Sets the work order status to "seen" unless a status at or above "seen" is already stored
    @Suppress("NestedBlockDepth")
    private fun changeWorkOrderStatusToSeen(workOrder: Cursor) {
        val workOrderUid = workOrder.getString(workOrder.getColumnIndexOrThrow("UniqueId"))

        try {
            // Fetches every statusdata row for this order number. All rows are scanned, not just
            // the latest.
            database.query(
                    "statusdata",
                    null,
                    "orderno = ?",
                    arrayOf(workOrderUid.toString()),
                    null,
                    null,
                    null
            ).use { cursor ->

                var isSeen = false

                if (cursor.moveToFirst()) {
                    do {
                        // A single row at or above the seen id is enough to skip writing. A higher
                        // status such as a later stage is therefore never lowered back to seen.
                        if (cursor.getInt(cursor.getColumnIndexOrThrow("statusid")) >= Config.Status.SEEN.id) {
                            isSeen = true
                        }
                    } while (cursor.moveToNext())
                }

                if (!isSeen) {
                    // Reached when no row met the threshold, which includes a work order with no
                    // statusdata rows at all.
                    StatusUtility.setStatus(
                            context,
                            workOrderUid,
                            Config.Status.SEEN.id,
                            seenString,
                            3,
                            false,
                            false,
                            statusUploader,
                            TAG
                    )
                }
            }
        } catch (e: SQLiteException) {
            // Only SQLiteException is caught. It is logged and bindView goes on to fill the row,
            // while other exceptions propagate to the caller.
            LogUtility.e(TAG, e)
        }
    }

    // Holds the views of a list item

    inner class WorkOrderHolder {

        /**
         * Each field is assigned once in newView. They are left nullable, which is why bindView
         * dereferences them with !!.
         */
        var txtTitle: TextView? = null
        var txtDescription: TextView? = null
        var txtWoId: TextView? = null
        var txtFunctionType: TextView? = null
        var txtStatus: TextView? = null
        var txtEstimationStart: TextView? = null
        var txtEstimationEnd: TextView? = null
        var viewStatusColor: View? = null
    }
}

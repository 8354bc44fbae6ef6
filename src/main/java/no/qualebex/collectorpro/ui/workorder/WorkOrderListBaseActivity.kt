/*
 * A base screen for work-order lists that opens the app database, shows a cursor-backed list, and
 * keeps that list current through local broadcasts. Subclasses supply the cursor through
 * updateWorkOrderCursorAndShowOrHideList. Each onResume refreshes the cursor, then builds or
 * re-points the adapter, then registers three receivers, which onPause removes again; onStop
 * closes the cursor. A progress dialog covers the time the sync service runs. openWorkOrder picks
 * the edit screen, the preview screen or a cancel message from two stored statuses.
 */
package no.qualebex.collectorpro.ui.workorder

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import javax.inject.Inject

import no.qualebex.collectorpro.Config
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.datasync.workorder.WorkOrderIntentService
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.StatusDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.WorkOrderDao

/**
 * Subclasses must implement updateWorkOrderCursorAndShowOrHideList and are expected to call
 * openWorkOrder when an entry is chosen.
 */
abstract class WorkOrderListBaseActivity : AppCompatActivity() {

    /**
     * Writable handle from the shared DatabaseHelper instance; it is also handed to the adapter
     * and used for the status lookups in openWorkOrder.
     */
    protected lateinit var database: SQLiteDatabase
    private var receiver: WorkOrderReceiver? = null
    private var workOrderSavedReceiver: WorkOrderSavedReceiver? = null
    private var workOrderIntentServiceDestroyedReceiver: WorkOrderIntentServiceDestroyedReceiver? = null
    /**
     * Assigned by the subclass, closed in onStop, and replaced on the next onResume before the
     * adapter sees it again.
     */
    protected var workOrderCursor: Cursor? = null
    /**
     * Only created in onCreate, and only when the sync service is already running at that moment;
     * every later use is a dismiss.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Passed to the adapter by reference when the adapter is first built.
     */
    protected val statusMapOfLists = mutableMapOf<Int, MutableList<Status>>()
    /**
     * Read only when the adapter is first constructed, so a subclass must set it before its first
     * onResume; later changes do not reach an existing adapter.
     */
    protected var isAllWorkOrdersList: Boolean = false

    /**
     * Built once on the first onResume and reused afterwards with a fresh cursor.
     */
    protected var workOrderAdapter: WorkOrderListItemAdapter? = null
    protected lateinit var listView: ListView

    /**
     * Must be injected before the first onResume, because building the adapter reads this lateinit
     * field and would throw if it were unset.
     */
    @Inject
    lateinit var statusUploader: StatusUploader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.workorderlist)
        listView = findViewById(R.id.list_workorder)
        database =  DatabaseHelper.getInstance(this@WorkOrderListBaseActivity).myWritableDatabase

        // If the service was not running here but starts later, no dialog is shown for that run.
        if(isWorkOrderServiceRunning()) {
            progressDialog = ProgressDialog.show(this@WorkOrderListBaseActivity, getString(R.string.app_name), getString(R.string.loading_data))
        }
    }

    override fun onResume() {
        super.onResume()
        // The cursor must be refreshed before the adapter step, since onStop may have closed the
        // previous one.
        updateWorkOrderCursorAndShowOrHideList()
        // The first resume creates the adapter and binds it to the list view; every later resume
        // only swaps in the cursor that was just queried.
        resumeWorkOrderAdapter()

        // Receivers live only between onResume and onPause, so broadcasts sent while the screen is
        // paused are not delivered; the cursor refresh at the top of onResume covers data changes
        // missed in that gap.
        val filter = IntentFilter(ACTION_WORK_ORDER_PROCESSED)
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        receiver = WorkOrderReceiver()
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver!!, filter)

        val filter2 = IntentFilter(ACTION_WORK_ORDER_SAVED)
        filter2.addCategory(Intent.CATEGORY_DEFAULT)
        workOrderSavedReceiver = WorkOrderSavedReceiver()
        LocalBroadcastManager.getInstance(this).registerReceiver(workOrderSavedReceiver!!, filter2)

        val filter3 = IntentFilter(ACTION_WORK_ORDER_INTENTSERVICE_DESTROYED)
        filter3.addCategory(Intent.CATEGORY_DEFAULT)
        workOrderIntentServiceDestroyedReceiver = WorkOrderIntentServiceDestroyedReceiver()
        LocalBroadcastManager.getInstance(this).registerReceiver(workOrderIntentServiceDestroyedReceiver!!, filter3)

        // The service-destroyed broadcast may have been missed while paused, so the dialog is also
        // dismissed here when the service is no longer found.
        if (!isWorkOrderServiceRunning()) {
            progressDialog?.dismiss()
        }
    }

    override fun onStop() {
        super.onStop()
        // The adapter may still refer to this closed cursor until the next onResume hands it a new
        // one.
        workOrderCursor?.close()
    }

    override fun onDestroy() {
        // Dismissed before super.onDestroy so the dialog does not outlive its window.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // The null checks skip receivers that were never registered, and nulling them lets
        // onResume register fresh instances.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver!!)
            receiver = null
        }

        if (workOrderSavedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(workOrderSavedReceiver!!)
            workOrderSavedReceiver = null
        }

        if (workOrderIntentServiceDestroyedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(workOrderIntentServiceDestroyedReceiver!!)
            workOrderIntentServiceDestroyedReceiver = null
        }
    }

    private fun resumeWorkOrderAdapter() {
        if (workOrderAdapter == null) {
            workOrderAdapter = WorkOrderListItemAdapter(this@WorkOrderListBaseActivity, workOrderCursor, statusMapOfLists, isAllWorkOrdersList, getString(R.string.est_start), getString(R.string.est_end), getString(R.string.seen), database, statusUploader)
            listView.adapter = workOrderAdapter
        }
        else{
            workOrderAdapter!!.changeCursor(workOrderCursor)
        }
    }

    /**
     * Two separate reads decide the target. Suppose the work order's current status is at least
     * ACCEPTED: a latest status of UPDATEDONWEB opens the preview with isUpdated set, CANCEL only
     * shows a toast, and any other value opens WorkOrderActivity for editing. If the current
     * status is below ACCEPTED, the preview opens with isUpdated false.
     */
    protected fun openWorkOrder(guid: String, formId: Int, funcId:Int, functionName: String, isProjectRequired: Boolean, isFixedTitle:Boolean, showStatusOnMainForm:Int, dayStartStatus:Int, dayEndStatus:Int) {

        val status = StatusDao.getLatestStatus(database,guid)
        val currentStatus = WorkOrderDao.getCurrentStatusForWorkOrder(database,guid)

        if(currentStatus >= Config.Status.ACCEPTED.id) {

            if (status == Config.Status.UPDATEDONWEB.id)
                goToWorkOrderPreview(formId, guid, funcId, status, true, functionName, isProjectRequired,isFixedTitle,showStatusOnMainForm, dayStartStatus, dayEndStatus)
            else if (status == Config.Status.CANCEL.id) {
                val toast = Toast.makeText(this@WorkOrderListBaseActivity, getString(R.string.this_has_been_cancelled_), Toast.LENGTH_LONG)
                toast.show()
            } else {
                val intent = Intent(this@WorkOrderListBaseActivity, WorkOrderActivity::class.java)
                val bundle = Bundle()
                // These keys must match what WorkOrderActivity reads; note that funcId travels
                // under the key "funcNameId".
                bundle.putInt("formId", formId)
                bundle.putString("guid", guid)
                bundle.putString("functionName", functionName)
                bundle.putInt("funcNameId", funcId)
                bundle.putBoolean("IsProjectRequired", isProjectRequired)
                bundle.putBoolean("IsFixedTitle", isFixedTitle)
                bundle.putInt("ShowStatusOnMainForm", showStatusOnMainForm)
                bundle.putInt("DayStartStatus", dayStartStatus)
                bundle.putInt("DayEndStatus", dayEndStatus)
                bundle.putBoolean("isAddNew", false)
                intent.putExtras(bundle)

                startActivity(intent)
            }

        }else{
            goToWorkOrderPreview(formId, guid, funcId, status, false, functionName, isProjectRequired,isFixedTitle,showStatusOnMainForm, dayStartStatus, dayEndStatus)
        }
    }

    /**
     * Carries the same extras as the edit path plus "Status". "isUpdated" is only added when true,
     * so a reader with a false default sees the same value either way.
     */
    private fun goToWorkOrderPreview(formId: Int, guid: String, funcId:Int, status:Int, isUpdated:Boolean, functionName: String, isProjectRequired: Boolean, isFixedTitle:Boolean, showStatusOnMainForm:Int, dayStartStatus:Int, dayEndStatus:Int) {

        val intent = Intent(this@WorkOrderListBaseActivity, WorkOrderPreviewActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("formId", formId)
        bundle.putString("guid", guid)
        bundle.putInt("funcNameId", funcId)
        bundle.putString("functionName", functionName)
        bundle.putBoolean("IsProjectRequired", isProjectRequired)
        bundle.putBoolean("IsFixedTitle", isFixedTitle)
        bundle.putInt("ShowStatusOnMainForm", showStatusOnMainForm)
        bundle.putInt("DayStartStatus", dayStartStatus)
        bundle.putInt("DayEndStatus", dayEndStatus)
        bundle.putInt("Status", status)
        bundle.putBoolean("isAddNew", false)
        if (isUpdated)
            bundle.putBoolean("isUpdated", isUpdated)
        intent.putExtras(bundle)

        // Started with request code 1; this class does not override onActivityResult itself.
        startActivityForResult(intent, 1)
    }

    /**
     * Matches running services by the class name of WorkOrderIntentService; Int.MAX_VALUE puts no
     * cap on how many entries are scanned.
     */
    private fun isWorkOrderServiceRunning(): Boolean{
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in activityManager.getRunningServices(Int.MAX_VALUE)) {
            if (WorkOrderIntentService::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Must assign workOrderCursor and show or hide the list. It is called at the start of each
     * onResume, before the adapter step, and again from the processed and saved receivers.
     */
    abstract fun updateWorkOrderCursorAndShowOrHideList()

    inner class WorkOrderReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The broadcast must carry extras; if they are missing, the !! throws inside
            // onReceive.
            val success = intent.extras!!.getBoolean("success")
            LogUtility.i(TAG, "WorkOrderReceiver >> onReceive() >> Broadcast Received")
            progressDialog?.dismiss()

            if (success) {
                // The list is re-queried only when the service reports changes, and in that case
                // the "updatedWorkOrders" list must be present.
                if (intent.extras!!.getBoolean("hasUpdatedWorkOrders")) {
                    showUpdateNotification(intent.extras!!.getStringArrayList("updatedWorkOrders")!!)
                    updateWorkOrderCursorAndShowOrHideList()
                    // The adapter is non-null here, because receivers are registered in onResume
                    // only after resumeWorkOrderAdapter has run.
                    workOrderAdapter!!.changeCursor(workOrderCursor)
                }
            }
            else {
                val errorType = intent.extras!!.getInt("type")
                // Types 0 and 1 show the server error and type 2 shows the connection error; any
                // other type fails silently apart from the dialog dismissal above.
                when (errorType) {
                    0, 1 -> {
                        val toast = Toast.makeText(this@WorkOrderListBaseActivity, getString(R.string.server_error_msg), Toast.LENGTH_LONG)
                        toast.show()

                    }
                    2 -> {
                        val toast = Toast.makeText(this@WorkOrderListBaseActivity, getString(R.string.connection_error), Toast.LENGTH_LONG)
                        toast.show()

                    }
                }
            }
        }

        // Puts each entry on its own line after the fixed message; for example, ["A", "B"] appends
        // "\nA\nB".
        private fun showUpdateNotification(updatedWorkOrders: ArrayList<String>) {
            var workOrders = ""
            for (workOrder in updatedWorkOrders) {
                workOrders += "\n$workOrder"
            }
            AlertDialog.Builder(this@WorkOrderListBaseActivity)
                    .setTitle(R.string.app_name)
                    .setMessage(this@WorkOrderListBaseActivity.getString(R.string.work_order_updated_by_admin) + workOrders)
                    .setPositiveButton(this@WorkOrderListBaseActivity.getString(R.string.ok),
                            DialogInterface.OnClickListener { dialog, which ->
                                dialog.dismiss()
                            }).create().show()
        }
    }

    /**
     * Only re-queries and rebinds; it neither touches the progress dialog nor reads any extras.
     */
    inner class WorkOrderSavedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateWorkOrderCursorAndShowOrHideList()
            workOrderAdapter!!.changeCursor(workOrderCursor)
        }
    }

    /**
     * Only ends the loading state; the list is not refreshed by this broadcast.
     */
    inner class WorkOrderIntentServiceDestroyedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            LogUtility.i(TAG, "WorkOrderIntentServiceDestroyedReceiver >> onReceive() >> Broadcast Received")
            if (progressDialog != null) {
                progressDialog!!.dismiss()
            }
        }
    }

    /**
     * A plain mutable holder for one status entry, stored in statusMapOfLists; as an inner class,
     * each instance is tied to an activity instance.
     */
    inner class Status {
        var id: Int = 0
        var name: String? = null
        var statusNumber: Int = 0
        var color: String? = null
    }

    companion object {

        private const val TAG = "WorkOrderListBaseActivity"
        /**
         * These action strings must match the ones used by the senders; because they go through
         * LocalBroadcastManager, they reach only receivers inside this app process.
         */
        const val ACTION_WORK_ORDER_PROCESSED = "com.qualebex.intent.action.WORKORDER_PROCESSED"
        const val ACTION_WORK_ORDER_SAVED = "com.qualebex.intent.action.WORKORDER_SAVED"
        const val ACTION_WORK_ORDER_INTENTSERVICE_DESTROYED = "com.qualebex.intent.action.WORKORDER_INTENTSERVICE_DESTROYED"
    }

}

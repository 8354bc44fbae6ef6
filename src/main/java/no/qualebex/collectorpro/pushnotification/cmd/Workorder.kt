/*
 * Handles a work-order update command. On API 26 and later, it downloads work orders in a
 * coroutine while holding a partial wake lock, then posts a notification. On older versions, it
 * starts WorkOrderIntentService and opens an alert dialog activity instead. In both paths, the
 * Priority field of the argument chooses between high and low priority.
 */
package no.qualebex.collectorpro.pushnotification.cmd

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import no.qualebex.collectorpro.domain.datasync.workorder.WorkOrderDownloadHelper
import no.qualebex.collectorpro.domain.datasync.workorder.WorkOrderIntentService
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.FunctionDataService
import no.qualebex.collectorpro.ui.dialogs.activitydialogs.NewWorkOrderAlertActivityDialog
import no.qualebex.collectorpro.ui.workorder.NotifyWorkOrder
import org.json.JSONObject

class Workorder(
    private val ctx: Context,
    private val statusUploader: StatusUploader,
    private val functionDataService: FunctionDataService
) {
    companion object {
        private const val TAG = "CMD-Workorder"
    }

    fun checkUpdate(arg: JSONObject?){
        LogUtility.i(TAG, "Check update called.")

        // The download coroutine and the notification start together, so the notification is
        // posted without waiting for the download to finish.
        if (Build.VERSION.SDK_INT >= 26) {
            val workorderJob = Job()
            val scope = CoroutineScope(workorderJob + Dispatchers.Main)
            
            scope.launch {
                downloadWorkOrders()
            }
            
            // A null arg gives null and a missing key gives "0". Only the exact string "1" selects
            // the high-priority notification.
            val priority = arg?.optString("Priority", "0")
            if (priority == "1")
                NotifyWorkOrder.notifyUserHighPriorityWorkOrder(ctx)
            else
                NotifyWorkOrder.notifyUserLowPriorityWorkOrder(ctx)
        } else {
            val workorderIntentService = Intent(ctx, WorkOrderIntentService::class.java)
            ctx.startService(workorderIntentService)

            val notificationIntent = Intent(ctx, NewWorkOrderAlertActivityDialog::class.java)
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Context that
            // may not be an Activity.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val priority = arg?.optString("Priority", "0")
            if (priority == "1")
                notificationIntent.action = "notification_high"
            else
                notificationIntent.action = "notification_low"

            ctx.startActivity(notificationIntent)
        }
    }

    private suspend fun downloadWorkOrders() {
        // Keep the CPU awake while work orders are downloaded
        val powerManager = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock: PowerManager.WakeLock? = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "Collector:WorkorderDownloadAsync"
        )
        // The lock is acquired with no timeout, so it stays held until the release call after
        // checkAndDownloadWorkOrders returns.
        wakeLock?.acquire()

        val downloadHelper = WorkOrderDownloadHelper(ctx, statusUploader, functionDataService)
        downloadHelper.checkAndDownloadWorkOrders()

        wakeLock?.release()
    }
}

/*
 * Polls for work order updates while a work day is running, restarting itself once a minute. Each
 * run handles its first intent by blocking on WorkOrderDownloadHelper, and if an updated work
 * order matches the work day's work order, it asks WorkDayTracking to start the trip. The loop is
 * driven from onDestroy. After the queued intents finish and the service stops, it posts a delayed
 * startService through a Handler made in onCreate, as long as the day is started, no trip is
 * started and the factory has integration. Every destroy also sends a local broadcast.
 */
package no.qualebex.collectorpro.domain.datasync.workorder

import android.app.IntentService
import android.content.Intent
import android.os.Handler
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.model.sharedprefs.TripStateUtility
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.FunctionDataService
import no.qualebex.collectorpro.domain.workday.WorkDayTracking

@AndroidEntryPoint(IntentService::class)
class WorkOrderIntentService : Hilt_WorkOrderIntentService(INTENT_NAME) {

    // state for the recurring work order download
    private var mRunning = false
    /**
     * Made in onCreate on the main thread, so the delayed restart runs on the main looper and
     * still fires after this instance is destroyed.
     */
    private var handler: Handler? = null

    @Inject
    lateinit var workOrderUploader: WorkOrderUploader

    @Inject
    lateinit var statusUploader: StatusUploader

    @Inject
    lateinit var functionDataService: FunctionDataService
    private lateinit var workDayTracking: WorkDayTracking
    private val runWorkOrderService = Runnable {
        // Starts this service again
        startService(Intent(this, WorkOrderIntentService::class.java))
    }

    override fun onHandleIntent(intent: Intent?) {
        // mRunning is reset only in onCreate, so within one service instance only the first intent
        // does the download, and intents queued behind it are skipped.
        if (!mRunning) {
            mRunning = true
            val workOrderDownloadHelper = WorkOrderDownloadHelper(this, statusUploader, functionDataService)
            // runBlocking is used because onHandleIntent must finish its work synchronously on the
            // worker thread.
            val isUpdatedWorkOrder = runBlocking { workOrderDownloadHelper.checkAndDownloadWorkOrders() }
            if (isUpdatedWorkOrder) {
                for (workorderid in workOrderDownloadHelper.updatedWorkOrdersGuid!!) {
                    LogUtility.i(TAG, "New work order update: $workorderid")
                    if (workorderid == workDayTracking.workOrderGuidRuntimeConfig) {
                        LogUtility.i(TAG, "work order id is also the work day id, calling checkAndStartTrip()")
                        workDayTracking.checkAndStartTrip()
                    }
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        mRunning = false
        handler = Handler()
        // Built after super.onCreate, where Hilt injects workOrderUploader.
        workDayTracking = WorkDayTracking(this, workOrderUploader)
    }

    override fun onDestroy() {

        // the next run is scheduled from onDestroy, so the service does not wait for any running work
        val tripStateUtility = TripStateUtility(RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME), TAG)
        if (workDayTracking.isDayStartedRuntimeConfig) {
            if (!tripStateUtility.isTripStartedRuntimeConfig() && !tripStateUtility.isFactoryWithNoIntegrationRuntimeConfig()) {
                // Run the service again in one minute
                handler!!.postDelayed(runWorkOrderService, 60000)
                LogUtility.i(TAG, "WorkOrderService will call in 1 min, WO ID:" + workDayTracking.workOrderGuidRuntimeConfig)
            } else {
                LogUtility.i(TAG, "WorkOrderService recursive completed No Factory Integration:" + tripStateUtility.isFactoryWithNoIntegrationRuntimeConfig()
                        + " or Trip is started:" + tripStateUtility.isTripStartedRuntimeConfig() + ", WO ID:" + workDayTracking.workOrderGuidRuntimeConfig)
            }
        } else {
            LogUtility.i(TAG, " WorkOrderService recursive completed, Day not started.")
        }
        // Sent on every destroy, whether or not a restart was scheduled.
        val broadcastIntent = Intent()
        broadcastIntent.action = "com.qualebex.intent.action.WORKORDER_INTENTSERVICE_DESTROYED"
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(broadcastIntent)
        super.onDestroy()
    }

    companion object {
      private const val TAG = "WorkOrderIntentService"
        /**
         * Also used as the name of the IntentService worker thread.
         */
        private const val INTENT_NAME = TAG
        const val ERROR_WORK_ORDER = 0
        const val ERROR_DEFAULT_VALUES = 1
        const val ERROR_CONNECTIVITY = 2
    }
}

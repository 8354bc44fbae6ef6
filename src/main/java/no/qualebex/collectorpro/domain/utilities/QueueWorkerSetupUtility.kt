/*
 * Schedules the app's recurring queue and stopped-service check through WorkManager, and makes
 * sure the daily and hourly last-check timestamps exist before the work is enqueued.
 */
package no.qualebex.collectorpro.domain.utilities

import android.content.Context
import android.os.SystemClock
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import no.qualebex.collectorpro.CheckQueueAndStoppedServicesWorker
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig

object QueueWorkerSetupUtility {
    private const val TAG = "QueueWorkerSetupUtility"
    const val LAST_DAILY_QUEUE_CHECK_KEY = "lastDailyQueueCheck"
    const val LAST_HOURLY_QUEUE_CHECK_KEY = "lastHourlyQueueCheck"
    private const val WORKER_TAG = "ShortIntervalWorker"

    fun setUpWorkers(context: Context) {
        val runTimeConfig = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        setDailyAndHourlyTimestampsWhenNotSet(runTimeConfig, context)

        val workManager = WorkManager.getInstance(context.applicationContext)

        // The work is unique under TAG with the KEEP policy, so repeated calls leave an already
        // scheduled request and its timing untouched. 15 minutes is the shortest period
        // WorkManager allows.
        workManager.enqueueUniquePeriodicWork(
            TAG,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(
                CheckQueueAndStoppedServicesWorker::class.java,
                15,
                TimeUnit.MINUTES
            )
                .build()
        )
        // The log uses the worker's tag and elapsedRealtime, which counts milliseconds since boot
        // rather than wall-clock time.
        LogUtility.i(
            WORKER_TAG,
            "setUpWorker >> New work request was setup at: " + SystemClock.elapsedRealtime()
        )
    }

    /**
     * A stored 0, which is also the default for a missing key, counts as unset and is replaced
     * with the current time. Existing timestamps are never overwritten.
     */
    private fun setDailyAndHourlyTimestampsWhenNotSet(
        runTimeConfig: RunTimeConfig,
        context: Context
    ) {
        if (runTimeConfig.getLong(LAST_DAILY_QUEUE_CHECK_KEY, 0L) == 0L) {
            RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME).setLong(LAST_DAILY_QUEUE_CHECK_KEY, System.currentTimeMillis())
        }
        if (runTimeConfig.getLong(LAST_HOURLY_QUEUE_CHECK_KEY, 0L) == 0L) {
            RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME).setLong(LAST_HOURLY_QUEUE_CHECK_KEY, System.currentTimeMillis())
        }
    }
}

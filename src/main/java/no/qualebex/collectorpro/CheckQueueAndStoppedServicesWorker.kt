/*
 * Runs as a Hilt-built background worker that uploads queued data and then checks for stopped trip
 * and trail services. For a logged-in, connected user, it picks an upload strategy from timestamps
 * kept in runtime config, trying daily, then hourly, then frequent. It passes that strategy with
 * all eight injected uploaders to QueueHandlerUtility. The upload and the service check sit in
 * separate try blocks, so a failed upload returns failure without checking services. Being logged
 * out or offline ends the run as success with neither step done.
 */
package no.qualebex.collectorpro

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import no.qualebex.collectorpro.domain.dataupload.QueueHandlerUtility
import no.qualebex.collectorpro.domain.dataupload.uploaders.AttachmentFileUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.GpsFileUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.ImageFileUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.RegistrationUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.SignatureFileUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusImageUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.utilities.TimeUtility
import no.qualebex.collectorpro.domain.utilities.TripAndTrailServicesUtility

@HiltWorker
class CheckQueueAndStoppedServicesWorker @AssistedInject constructor(
    @Assisted private val context: Context,
    @Assisted params: WorkerParameters,
    private val registrationUploader: RegistrationUploader,
    private val workOrderUploader: WorkOrderUploader,
    private val statusUploader: StatusUploader,
    private val statusImageUploader: StatusImageUploader,
    private val gpsFileUploader: GpsFileUploader,
    private val imageFileUploader: ImageFileUploader,
    private val attachmentFileUploader: AttachmentFileUploader,
    private val signatureFileUploader: SignatureFileUploader
) : CoroutineWorker(context, params) {
    companion object {
        private const val TAG = "CheckQueueAndStoppedServicesWorker"
    }

    override suspend fun doWork(): Result {
        try {
            LogUtility.i(TAG, "CheckQueueAndStoppedServicesWorker doWork called")
            if (!Auth(context).isLoggedIn) {
                return Result.success()
            }

            // Without a fast connection nothing is uploaded and no timestamp changes, so the
            // strategy is chosen again on the next run.
            if (!Connectivity(context).isConnectedAndFast()) {
                LogUtility.i(TAG, "No Connection, QueueExecutor not started.")
                return Result.success()
            }

            val runTimeConfig = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME)
            val currentTime = System.currentTimeMillis()

            // Daily is tested first, so when both intervals have passed only lastDailyQueueCheck
            // is updated. For example, a daily stamp 25 h old and an hourly stamp 2 h old give
            // DAILY now and HOURLY on the next run.
            val uploadStrategy: QueueHandlerUtility.UploadStrategy = if (useDailyUploadStrategy(currentTime, runTimeConfig)) {
                LogUtility.i(TAG, "Persisting daily upload time: ${TimeUtility.readableDateFromTimestamp(currentTime)}")
                // The time is saved before the upload runs, so an upload that throws still counts
                // as done, and DAILY comes back only after another full day.
                runTimeConfig.setLong("lastDailyQueueCheck", currentTime)
                QueueHandlerUtility.UploadStrategy.DAILY
            } else if (useHourlyUploadStrategy(currentTime, runTimeConfig)) {
                LogUtility.i(TAG, "Persisting hourly upload time: ${TimeUtility.readableDateFromTimestamp(currentTime)}")
                runTimeConfig.setLong("lastHourlyQueueCheck", currentTime)
                QueueHandlerUtility.UploadStrategy.HOURLY
            } else {
                // Chosen when neither interval has passed, e.g. the last hourly check was 20
                // minutes ago and the last daily check 5 hours ago.
                QueueHandlerUtility.UploadStrategy.FREQUENT
            }

            QueueHandlerUtility.handleQueueUpload(
                registrationUploader,
                workOrderUploader,
                statusUploader,
                statusImageUploader,
                gpsFileUploader,
                imageFileUploader,
                attachmentFileUploader,
                signatureFileUploader,
                uploadStrategy,
                applicationContext
            )
        } catch (e: Throwable) {
            // Catching Throwable means Errors are also logged and reported as Result.failure, and
            // the service check is skipped.
            LogUtility.e(TAG, e)
            return Result.failure()
        }

        // Runs only after the upload step finished without throwing.
        return try {
            TripAndTrailServicesUtility.checkTripAndTrailServicesStopped(
                context,
                TAG
            )
            Result.success()
        } catch (e: Throwable) {
            LogUtility.e(TAG, e)
            Result.failure()
        }
    }

    // True when more than an hour has passed since the last hourly queue check
    private fun useHourlyUploadStrategy(currentTime: Long, runTimeConfig: RunTimeConfig): Boolean =
        currentTime - runTimeConfig.getLong("lastHourlyQueueCheck", 0) >
                /**
                 * 3600000 ms is one hour. With no stored value the default 0 makes the difference
                 * the whole current epoch time, so the first run qualifies.
                 */
                3600000L

    // True when more than a day has passed since the last daily queue check
    private fun useDailyUploadStrategy(currentTime: Long, runTimeConfig: RunTimeConfig): Boolean =
        currentTime - runTimeConfig.getLong("lastDailyQueueCheck", 0) >
                /**
                 * 86400000 ms is 24 hours. A missing stamp defaults to 0 here as well, so a first
                 * run picks DAILY.
                 */
                86400000L
}

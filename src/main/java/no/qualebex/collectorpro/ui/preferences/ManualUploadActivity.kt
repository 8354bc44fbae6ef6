/*
 * Triggers a one-off manual upload of queued data and closes right away. With a fast connection it
 * passes all eight injected uploaders to QueueHandlerUtility.handleQueueUpload with the MANUALLY
 * strategy on an IO coroutine, shows a "started" toast and finishes without waiting for the
 * result. Without one it logs a warning and shows the no-internet toast. The activity finishes in
 * both cases and sets no layout.
 */
package no.qualebex.collectorpro.ui.preferences

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import no.qualebex.collectorpro.R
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
import no.qualebex.collectorpro.domain.network.Connectivity

@AndroidEntryPoint(AppCompatActivity::class)
class ManualUploadActivity : Hilt_ManualUploadActivity() {
    /**
     * These uploaders are only passed through to the queue handler; this class calls none of them
     * itself.
     */
    @Inject lateinit var attachmentFileUploader: AttachmentFileUploader
    @Inject lateinit var gpsFileUploader: GpsFileUploader
    @Inject lateinit var imageFileUploader: ImageFileUploader
    @Inject lateinit var registrationUploader: RegistrationUploader
    @Inject lateinit var signatureFileUploader: SignatureFileUploader
    @Inject lateinit var statusImageUploader: StatusImageUploader
    @Inject lateinit var statusUploader: StatusUploader
    @Inject lateinit var workOrderUploader: WorkOrderUploader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Connectivity(this).isConnectedAndFast()) {
            // Own scope, so the upload keeps running after the activity finishes
            CoroutineScope(Job() + Dispatchers.IO).launch {
                // Arguments are positional, so their order must match handleQueueUpload's
                // parameter list; applicationContext is passed rather than the activity because
                // the work outlives this finished activity.
                QueueHandlerUtility.handleQueueUpload(registrationUploader,
                    workOrderUploader,
                    statusUploader,
                    statusImageUploader,
                    gpsFileUploader,
                    imageFileUploader,
                    attachmentFileUploader,
                    signatureFileUploader,
                    QueueHandlerUtility.UploadStrategy.MANUALLY,
                    applicationContext
                )
            }
            // Shown right after launch, so it confirms only that the upload started, not that
            // anything was sent.
            Toast.makeText(this, this.resources.getString(R.string.manual_upload_started), Toast.LENGTH_LONG).show()
        } else {
            LogUtility.w(TAG, "Slow Connection, queue handling not started.")
            Toast.makeText(this, this.resources.getString(R.string.no_internet_error), Toast.LENGTH_LONG).show()
        }
        // Runs on both branches, so the activity always closes at the end of onCreate.
        finish()
    }
    
    companion object {
        private const val TAG = "ManualUploadActivity"
    }
}

/*
 * Starts an object database download as soon as it opens, without a layout of its own, and closes
 * itself when the download ends. If the connection is not fast enough it logs a warning, shows a
 * no-internet toast and finishes at once. Otherwise it registers as listener, shows a
 * non-cancelable spinner and starts the download. The finished callback reports success or failure
 * by checking whether the database now exists, then finishes.
 */
package no.qualebex.collectorpro.ui.preferences

import android.app.ProgressDialog
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.datasync.objectdb.ObjectDatabaseDownloadHandler
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.objectdb.ObjectDatabase
import no.qualebex.collectorpro.domain.network.Connectivity

@AndroidEntryPoint(AppCompatActivity::class)
class DownloadObjectDbActivity : Hilt_DownloadObjectDbActivity(), ObjectDatabaseDownloadHandler.ObjectDatabaseDownloadListener {
    @Inject lateinit var objectDatabaseDownloadHandler: ObjectDatabaseDownloadHandler
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Connectivity(this).isConnectedAndFast()) {
            objectDatabaseDownloadHandler.setListener(this)
            showProgressDialog(getString(R.string.downloading_object_database))
            objectDatabaseDownloadHandler.downloadObjectDatabase()
        } else {
            LogUtility.w(TAG, "Slow Connection, not downloading.")
            Toast.makeText(this, this.resources.getString(R.string.no_internet_error), Toast.LENGTH_LONG).show()
            finish()
        }
    }
    private fun showProgressDialog(messageText: String) {
        progressDialog = ProgressDialog(this).apply {
            setMessage(messageText)
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            setCancelable(false)
            show()
        }
    }
    override fun objectDatabaseDownloadingFinished(failedWith404: Boolean) {
        // The callback may arrive after the activity has begun closing; returning then avoids
        // touching its dialog or showing toasts for a gone screen.
        if (isFinishing || isDestroyed) return
        progressDialog?.cancel()
        // The result shown depends on whether the database exists on the device, not on
        // failedWith404.
        if (ObjectDatabase.isOdbExist(this)) {
            Toast.makeText(this, R.string.object_db_download_success, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, R.string.object_db_download_failed, Toast.LENGTH_LONG).show()
        }
        finish()
    }

    override fun onDestroy() {
        // Removing the listener stops later callbacks from reaching this instance, and dismissing
        // the dialog keeps it from outliving the activity's window.
        objectDatabaseDownloadHandler.removeListener()
        progressDialog?.dismiss()
        super.onDestroy()
    }
    
    companion object {
        private const val TAG = "DownloadObjectDbActivity"
    }
}

/*
 * Shows a menu screen that either downloads the object database or updates it, depending on
 * whether one is already stored on the device. onCreate checks ObjectDatabase.isOdbExist,
 * registers itself with only the matching handler, and wires the single button to show a spinner,
 * disable itself and start the work. The handlers report back through the two listener callbacks,
 * which re-enable the button and close the spinner. A download that leaves a database on disk
 * switches the screen into update mode. Both listeners are removed in onDestroy.
 */
package no.qualebex.collectorpro.ui.objectdb

import android.app.ProgressDialog
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.datasync.objectdb.ObjectDatabaseDownloadHandler
import no.qualebex.collectorpro.domain.datasync.objectdb.ObjectDatabaseUpdateHandler
import no.qualebex.collectorpro.domain.model.objectdb.ObjectDatabase
import no.qualebex.collectorpro.domain.utilities.CustomText

@AndroidEntryPoint(AppCompatActivity::class)
class ObjectDbMenuActivity : Hilt_ObjectDbMenuActivity(),
    ObjectDatabaseDownloadHandler.ObjectDatabaseDownloadListener,
    ObjectDatabaseUpdateHandler.ObjectDatabaseUpdateListener {

    private lateinit var downloadButton: Button

    @Inject lateinit var objectDatabaseDownloadHandler: ObjectDatabaseDownloadHandler
    @Inject lateinit var objectDatabaseUpdateHandler: ObjectDatabaseUpdateHandler
    /**
     * Holds the latest spinner so the finished callbacks can cancel it; each click replaces it
     * with a new dialog.
     */
    private var pDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_object_db_menu)
        val customText = CustomText(this)

        findViewById<TextView>(R.id.title_odb_menu_heading).text =
            customText.getText("title_odb_menu_heading")

        downloadButton = findViewById(R.id.btnDownload)

        // With an existing database the text, label and listener switch to update mode; otherwise
        // the layout's default text stays and the download path is wired.
        if (ObjectDatabase.isOdbExist(this)) {
            findViewById<TextView>(R.id.downloadText)
                .setText(getString(R.string.check_for_object_database_updates_description))
            downloadButton.text = getString(R.string.update_object_db)
            objectDatabaseUpdateHandler.setListener(this)
            downloadButton.setOnClickListener {
                showProgressDialog(getString(R.string.updating_object_database))
                // Disabled while the work runs so a second tap cannot start another request; the
                // finished callbacks enable it again.
                downloadButton.isEnabled = false
                objectDatabaseUpdateHandler.updateObjectDatabase()
            }
        } else {
            objectDatabaseDownloadHandler.setListener(this)
            downloadButton.setOnClickListener {
                showProgressDialog(getString(R.string.downloading_object_database))
                downloadButton.isEnabled = false
                objectDatabaseDownloadHandler.downloadObjectDatabase()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        objectDatabaseUpdateHandler.removeListener()
        objectDatabaseDownloadHandler.removeListener()
    }

    override fun objectDatabaseDownloadingFinished(failedWith404: Boolean) {
        downloadButton.isEnabled = true
        pDialog?.cancel()
        // Success is judged by re-checking the database on disk; failedWith404 is not read here.
        if (ObjectDatabase.isOdbExist(this)) {
            downloadButton.text = getString(R.string.update_object_db)
            // Swaps listeners so only the update handler reports here from now on, and the click
            // handler is replaced to match.
            objectDatabaseUpdateHandler.setListener(this)
            objectDatabaseDownloadHandler.removeListener()
            downloadButton.setOnClickListener {
                showProgressDialog(getString(R.string.updating_object_database))
                downloadButton.isEnabled = false
                objectDatabaseUpdateHandler.updateObjectDatabase()
            }
        } else {
            Toast.makeText(this, R.string.object_db_download_failed, Toast.LENGTH_LONG).show()
        }
    }

    override fun objectDatabaseUpdateFinished(objectDataIsUpdated: Boolean) {
        downloadButton.isEnabled = true
        pDialog?.cancel()
        // Only a failed update shows a toast; success just closes the spinner.
        if (!objectDataIsUpdated) {
            Toast.makeText(this, R.string.object_db_update_failed, Toast.LENGTH_LONG).show()
        }
    }

    private fun showProgressDialog(messageText: String) {
        pDialog = ProgressDialog(this).apply {
            setMessage(messageText)
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            // Back press cannot dismiss the spinner, so it stays until a finished callback cancels
            // it.
            setCancelable(false)
            show()
        }
    }
}

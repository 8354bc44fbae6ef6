/*
 * Shows attachments grouped under form headers in an expandable list, and opens the one the user
 * picks. The launching intent must supply the header list, the map of attachments per header and a
 * GUID. The GUID names a per-work-order folder under the app's Documents directory, where
 * downloaded files are cached. The adapter reports taps through onOpenAttachment: file attachments
 * are opened from the cache or downloaded first behind a progress dialog, and web links go to an
 * ACTION_VIEW intent. Local files are handed to other apps through a FileProvider URI.
 */
package no.qualebex.collectorpro.ui.workorder

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.network.FileDownloader
import no.qualebex.collectorpro.domain.utilities.AndroidPermissionUtility
import no.qualebex.collectorpro.domain.utilities.AttachmentFileUtility
import no.qualebex.collectorpro.domain.work_order.AttachmentDataFieldHierarchyData
import no.qualebex.collectorpro.domain.work_order.AttachmentFile
import java.io.File

class AttachmentHierarchyActivity : AppCompatActivity(), AttachmentHierarchyAdapter.OnAttachmentInteractionListener {

    companion object {
        const val FORM_HEADERS_ARG = "FORM_HEADERS"
        const val DATA_FIELD_ATTACHMENTS_ARG = "DATA_FIELD_ATTACHMENTS"
        const val GUID_ARG = "GUID"
        private const val TAG = "AttachmentHierarchyActivity"
    }

    /**
     * Non-null only while a download is running, and it is reset in the finally block of
     * openAttachmentFile.
     */
    private var progressDialog: ProgressDialog? = null
    private lateinit var guid: String
    private lateinit var qualebexFolder: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.attachment_hierarchy)
        val extra = intent.extras!!

        this.guid = extra.getString(GUID_ARG)!!

        // mkdirs creates the Attachments/<guid> chain if it is missing and does nothing when it
        // already exists.
        qualebexFolder = File("${getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/Attachments/${this.guid}/")
        qualebexFolder.mkdirs()

        LogUtility.i(TAG, "qualebexFolder: ${qualebexFolder.absolutePath}")

        val listView = findViewById<ExpandableListView>(R.id.attachment_hierarchy_list)
        val doneButton = findViewById<Button>(R.id.attachment_hierarchy_btn_done)

        doneButton.setOnClickListener {
            finish()
        }

        // All three extras are required: the double-bangs throw on a missing header list or GUID,
        // and the unchecked cast fails on a map of the wrong type.
        val headerList = extra.getStringArrayList(FORM_HEADERS_ARG)!!
        val attachmentLists = extra.getSerializable(DATA_FIELD_ATTACHMENTS_ARG) as HashMap<String, List<AttachmentDataFieldHierarchyData>>

        listView.setAdapter(AttachmentHierarchyAdapter(this, headerList, attachmentLists))
    }

    /**
     * Any type other than 1 or 2 is silently ignored.
     */
    override fun onOpenAttachment(attachmentFile: AttachmentFile) {
        // 1: file to download, 2: web link
        when (attachmentFile.type) {
            1 -> openAttachmentFile(attachmentFile)
            2 -> openWebPage(attachmentFile.uniqueName)
        }
    }

    /**
     * Runs in lifecycleScope on the main thread, so the work is cancelled when the activity is
     * destroyed. A file already stored in the GUID folder under its unique name is reused without
     * downloading it again.
     */
    private fun openAttachmentFile(attachmentFile: AttachmentFile) {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val attachmentLocalFile = File("${qualebexFolder.absolutePath}/${attachmentFile.uniqueName}")

                if (attachmentLocalFile.exists()) {
                    openAttachmentFile(attachmentLocalFile)
                } else {

                    // Must run before the download call, which receives the dialog through a
                    // double-bang, presumably so the download can report its progress.
                    makeProgressDialogBox()

                    val downloaded = AttachmentFileUtility.downloadAttachmentFile(
                        guid,
                        attachmentFile,
                        FileDownloader(this@AttachmentHierarchyActivity),
                        progressDialog!!,
                        Auth(this@AttachmentHierarchyActivity).getSesKey(),
                        TAG
                    )
                    if (downloaded) {
                        openAttachmentFile(attachmentLocalFile)
                    } else if (!AndroidPermissionUtility.hasStoragePermission(this@AttachmentHierarchyActivity)) {
                        Toast.makeText(this@AttachmentHierarchyActivity, getString(R.string.missing_storage_permission), Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this@AttachmentHierarchyActivity, R.string.download_attachment_unsuccessful, Toast.LENGTH_LONG).show()
                    }
                }
            } finally {
                // Runs on success, failure or exception, so the dialog never stays on screen.
                // Clearing the field makes the next download build a new dialog.
                if (progressDialog != null) {
                    if (progressDialog!!.isShowing) { progressDialog!!.dismiss() }
                    progressDialog = null
                }
            }
        }
    }

    /**
     * Uri.parse does no validation, so a bad or unhandled link only fails in startActivity. That
     * error is caught, logged and reported with a toast.
     */
    private fun openWebPage(urlString: String) {
        try {
            val webpage: Uri = Uri.parse(urlString)
            val intent = Intent(Intent.ACTION_VIEW, webpage)
            startActivity(intent)
        } catch (e: Exception) {
            LogUtility.e(TAG, e)
            Toast.makeText(this, "Can't open the link", Toast.LENGTH_LONG).show()
        }
    }

    private fun makeProgressDialogBox() {

        progressDialog = ProgressDialog(this)
        progressDialog!!.setMessage(getString(R.string.downloading_file))
        progressDialog!!.isIndeterminate = false
        // A horizontal, determinate bar from 0 to 100, so progress can be shown as a percentage.
        progressDialog!!.max = 100
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog!!.setCancelable(true)

        progressDialog!!.show()

    }

    /**
     * Overload for a local file. Only ActivityNotFoundException is caught, which covers the case
     * where no installed app handles the file's type.
     */
    private fun openAttachmentFile(file: File) {
        try {
            val uri = createAttachmentFileUri(file)
            startActivity(AttachmentFileUtility.createAttachmentFileOpenerIntent(file, uri))
        } catch (e: ActivityNotFoundException) {
            LogUtility.w(TAG, "Opening attachment failed", e)
            Toast.makeText(this, R.string.attachment_no_suitable_app, Toast.LENGTH_SHORT).show()
        }
    }

    private fun createAttachmentFileUri(file: File): Uri {
        // The authority, the package name plus ".provider", must match a FileProvider declared for
        // the app, otherwise getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(
            this,
            this.applicationContext.packageName + ".provider", file
        )
    }
}

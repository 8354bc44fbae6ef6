/*
 * Shows and edits the attachment list of one data field for one registration, then returns that
 * list to the caller as a comma-separated string. onCreate reads the list from saved state or the
 * launching intent, creates the per-registration folder and wires the import and done buttons.
 * Picked files pass through onActivityResult, addAttachmentFile and renameAndSaveFile, which
 * copies each one into that folder under a name carrying the registration id. attachmentList is
 * the same list instance the adapter reads, so each change is followed by notifyDataSetChanged.
 * Tapping a row opens the local copy, or first downloads it while a progress dialog is shown.
 */
package no.qualebex.collectorpro.ui.datafields.subactivities.attachment

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.network.FileDownloader
import no.qualebex.collectorpro.domain.utilities.AndroidPermissionUtility
import no.qualebex.collectorpro.domain.utilities.AttachmentFileUtility
import no.qualebex.collectorpro.domain.utilities.FileUtility
import no.qualebex.collectorpro.domain.work_order.AttachmentFile
import no.qualebex.collectorpro.Config

class AttachmentGalleryActivity : AppCompatActivity(), AttachmentListAdapter.OnItemInteractionListener {

    private var dfId = 0
    /**
     * Only hides the import button; rows can still be tapped and opened when this is true.
     */
    private var readOnly: Boolean = false
    /**
     * Stored file names, one per row. The adapter holds this same instance, so it must be changed
     * in place and never reassigned.
     */
    private val attachmentList: MutableList<String> = mutableListOf()
    private lateinit var attachmentListAdapter: AttachmentListAdapter
    private lateinit var recyclerView: RecyclerView
    /**
     * The per-registration folder under the app's external documents directory. It is set in
     * onCreate before any file is copied into it or looked up in it.
     */
    internal lateinit var qualebexFolder: File
    /**
     * Created by makeProgressDialogBox and handed to the downloader. It is dismissed and reset to
     * null in onItemClick's finally block, so each download gets a fresh dialog.
     */
    internal var pDialog: ProgressDialog? = null

    internal var registrationId: String? = null

    companion object {
        private const val ATTACHMENT_FIELD_REQUEST_CODE_OPEN = 1
        private const val TAG = "AttachmentGalleryActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.attachment_gallery)
        val extras= intent.extras!!
        registrationId = extras.getString("registrationId")
        // Saved state is preferred over the intent, so imports made before the activity is
        // recreated survive. onSaveInstanceState writes this key.
        val attachmentsValue = if (savedInstanceState != null) {
            savedInstanceState.getString("attachments")
        } else {
            extras.getString("attachments")
        }
        dfId = extras.getInt("dfId")
        readOnly = extras.getBoolean("readOnly")
        if (attachmentsValue != null && attachmentsValue != "") {
            // Empty pieces and repeats are dropped. For example, "a.pdf,,b.jpg,a.pdf," becomes
            // [a.pdf, b.jpg].
            attachmentList.addAll(attachmentsValue.split(",").filter { it.isNotEmpty() }.distinct())
        }

        val baseDir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        val baseDocDir = baseDir.toString() + "/Attachments/" + registrationId + "/"
        qualebexFolder = File(baseDocDir)
        qualebexFolder.mkdirs()

        LogUtility.i(TAG, "qualebexFolder: ${qualebexFolder.absolutePath}")

        findViewById<Button>(R.id.attachment_btn_done).setOnClickListener { updateAttachmentsAndCloseActivity() }
        val addButton = findViewById<Button>(R.id.attachment_btn_import)
        addButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            // Accepts any MIME type and allows multiple selection. CATEGORY_OPENABLE limits the
            // results to URIs that openFileDescriptor in renameAndSaveFile can open.
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(
                Intent.createChooser(
                    intent,
                    resources.getString(R.string.attachments_picker_heading)
                ), ATTACHMENT_FIELD_REQUEST_CODE_OPEN
            )
        }

        if (readOnly) {
            addButton.visibility = View.GONE
        }

        recyclerView = findViewById<RecyclerView>(R.id.attachment_list)
        recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        val dividerItemDecoration= DividerItemDecoration(recyclerView.context, layoutManager.orientation)
        recyclerView.addItemDecoration(dividerItemDecoration)
        attachmentListAdapter = AttachmentListAdapter(this, attachmentList)
        recyclerView.adapter = attachmentListAdapter
    }

    /**
     * Back returns the same RESULT_OK result as the done button, so edits are kept instead of
     * discarded.
     */
    override fun onBackPressed() {
        updateAttachmentsAndCloseActivity()
    }

    private fun updateAttachmentsAndCloseActivity() {
        var commaSeparatedAttachmentValue = ""
        // Each name is followed by a comma, so [a, b] gives "a,b," and an empty list gives "".
        // onCreate drops the empty trailing piece when the value is read back.
        for (t in attachmentList) {
            commaSeparatedAttachmentValue += t + ","
        }
        val intent = Intent()
        val extras = Bundle()
        extras.putInt("dfId", dfId)
        extras.putInt("type", 35)
        extras.putString("value", commaSeparatedAttachmentValue)
        intent.putExtras(extras)
        setResult(Activity.RESULT_OK, intent)
        this.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ATTACHMENT_FIELD_REQUEST_CODE_OPEN) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // With multiple selection the picked URIs arrive in clipData, and a single pick
                // arrives in data. If neither is set, a toast is shown and nothing is added.
                if (data.clipData != null) {
                    for (i in 0 until data.clipData!!.itemCount) {
                        val uri = data.clipData!!.getItemAt(i).uri
                        addAttachmentFile(uri)
                    }
                } else if (data.data != null) {
                    val uri = data.data!!
                    addAttachmentFile(uri)
                } else {
                    Toast.makeText(this, R.string.attachment_not_opened, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The file is copied before the duplicate check. Picking a file that maps to an existing
     * stored name copies to the same destination but adds no second row.
     */
    private fun addAttachmentFile(fileUri: Uri) {
        val newFilename = renameAndSaveFile(fileUri)
        if (newFilename != null) {
            if (!attachmentList.contains(newFilename)) {
                attachmentList.add(newFilename)
            } else {
                Toast.makeText(this, R.string.duplicate_attachment_warning, Toast.LENGTH_LONG).show()
            }
            attachmentListAdapter.notifyDataSetChanged()
        } else {
            Toast.makeText(this, R.string.could_not_add_attachment, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns the stored file name, or null after logging any exception, including one from
     * opening the URI or from the folder check.
     */
    private fun renameAndSaveFile(fileUri: Uri): String? {
        var parcelFileDescriptor: ParcelFileDescriptor? = null
        try {
            parcelFileDescriptor = contentResolver.openFileDescriptor(fileUri, "r")
            val fileDescriptor = parcelFileDescriptor!!.fileDescriptor
            // The stored name puts the separator and the registration id before the last
            // extension. For example, "report.v2.pdf" becomes "report.v2" + separator + id +
            // ".pdf", and "README" becomes "README" + separator + id.
            val originalFileName = File(FileUtility.getFileName(this, fileUri)).name
            // rename file
            val newFilename = originalFileName.substringBeforeLast(".") + Config.ATTACHMENT_FILE_NAME_UUID_SEPARATOR + registrationId +
                    (if (originalFileName.contains(".")) "." + originalFileName.substringAfterLast(".") else "")
            val destinationFile = File(qualebexFolder.toString() + "/" + newFilename)
            // Compares canonical paths, so a name whose ".." or separators lead outside
            // qualebexFolder is rejected. The trailing separator stops a sibling folder such as
            // ".../12345" from matching ".../123".
            if (!destinationFile.canonicalPath.startsWith(qualebexFolder.canonicalPath + File.separator)) {
                throw IOException("Attachment file name resolves outside the attachment folder")
            }
            // copy new file to app folder
            FileUtility.fileCopy(fileDescriptor, destinationFile)
            return newFilename
        } catch (e: Exception) {
            LogUtility.e("AttachmentGalleryActivity", e)
            return null
        } finally {
            // The descriptor is closed on both success and failure. A failure to close is only
            // logged, so the name already chosen for return still stands.
            try {
                parcelFileDescriptor?.close()
            } catch (e: IOException) {
                LogUtility.e("AttachmentGalleryActivity", e)
            }
        }
    }

    override fun onItemClick(view: View, position: Int) {
        val fileNameSelected = attachmentList[position]
        val activity = this
        // Runs in lifecycleScope, so the work is cancelled when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val attachmentUniqueFileName = fileNameSelected
                // Both name arguments get the stored name, so the download targets the same file
                // name the folder lookup uses.
                val attachmentFile = AttachmentFile(0, 1, attachmentUniqueFileName,
                    attachmentUniqueFileName)
                val filePath = activity.qualebexFolder.absolutePath +
                        "/${attachmentFile.uniqueName}"
                val downloadedFileLocalPath = File(filePath)
                // If a local copy exists, it is opened without any download.
                if (downloadedFileLocalPath.exists()) {
                    activity.openAttachmentFile(downloadedFileLocalPath)
                } else {
                    // The dialog is shown before the registrationId check, and the finally block
                    // closes it even when no download is attempted.
                    activity.makeProgressDialogBox()
                    if (activity.registrationId == null) {
                        LogUtility.e(TAG, "Registration id is null! Not downloading attachment.")
                    } else {
                        val fileDownloadSuccessful = AttachmentFileUtility.downloadAttachmentFile(
                            activity.registrationId!!,
                            attachmentFile,
                            FileDownloader(activity),
                            activity.pDialog!!,
                            Auth(activity).sesKey,
                            TAG
                        )
                        if (fileDownloadSuccessful) {
                            activity.openAttachmentFile(downloadedFileLocalPath)
                        } else if (!AndroidPermissionUtility.hasStoragePermission(activity)) {
                            Toast.makeText(
                                activity,
                                activity.getString(R.string.missing_storage_permission),
                                Toast.LENGTH_LONG
                            )
                                .show()
                        } else {
                            Toast.makeText(
                                activity,
                                R.string.download_attachment_unsuccessful,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            } finally {
                // Runs on success, failure and cancellation. isShowing covers a dialog the user
                // already dismissed, since it is cancelable.
                if (activity.pDialog != null) {
                    if (activity.pDialog!!.isShowing) {
                        activity.pDialog!!.dismiss()
                    }

                    activity.pDialog = null
                }
            }
        }
    }

    /**
     * If no installed app can handle the opener intent, a short toast is shown instead of letting
     * the exception escape.
     */
    internal fun openAttachmentFile(downloadedFileLocalPath: File) {
        try {
            startActivity(
                AttachmentFileUtility.createAttachmentFileOpenerIntent(
                    downloadedFileLocalPath,
                    createAttachmentFileUri(downloadedFileLocalPath)
                )
            )
        } catch (e: ActivityNotFoundException) {
            LogUtility.w("AttachmentGalleryActivity", "Opening attachment failed", e)
            Toast.makeText(this, R.string.attachment_no_suitable_app, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Horizontal style with max 100 lets the downloader report percentage progress.
     */
    internal fun makeProgressDialogBox() { // show progress dialog
        pDialog = ProgressDialog(this)
        pDialog!!.setMessage(getString(R.string.downloading_file))
        pDialog!!.isIndeterminate = false
        pDialog!!.max = 100
        pDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        pDialog!!.setCancelable(true)
        pDialog!!.show()
    }

    private fun createAttachmentFileUri(file: File): Uri {
        // The authority must match a FileProvider declared for this package with the ".provider"
        // suffix, and the file must lie in a path that provider exposes.
        return FileProvider.getUriForFile(
            this, this.applicationContext.packageName + ".provider", file
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Joined without a trailing comma. onCreate parses both this form and the one built in
        // updateAttachmentsAndCloseActivity.
        outState.putString("attachments", TextUtils.join(",", attachmentList))
    }

}

/*
 * Downloads a work order's attachment files while updating a progress dialog, builds a view intent
 * for an opened file, and gathers the attachments stored in the local database into a list of
 * headers plus a map from each header to its groups of files. getAttachmentsData puts the work
 * order and master data attachments under one global header, then walks the form tree. Attachment
 * fields (type 35) read their saved values from previous data JSON, and subform fields (type 13)
 * recurse into nested forms. Both collections are passed down the recursion and filled in
 * traversal order, and the public suspend functions run on the IO dispatcher.
 */
package no.qualebex.collectorpro.domain.utilities

import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Environment
import android.os.SystemClock

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldAttributeDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.network.FileDownloader
import no.qualebex.collectorpro.domain.work_order.AttachmentDataFieldHierarchyData
import no.qualebex.collectorpro.domain.work_order.AttachmentFile

import org.json.JSONArray

import java.io.File
import no.qualebex.collectorpro.Config

object AttachmentFileUtility {
    /**
     * Returns true only when the downloader reports STATUS_SUCCESSFUL after polling. It returns
     * false when no download id is issued or the final status is anything else.
     */
    suspend fun downloadAttachmentFile(guid: String, attachmentFile: AttachmentFile, fileDownloader: FileDownloader, progressDialog: ProgressDialog, sessionKey: String, tag: String) = withContext(Dispatchers.IO) {
        // Each query value is URL-encoded, so characters such as '&' or spaces in the key, guid or
        // file name cannot break the query string.
        val downloadUrl = "https://collector.example/MobileApi/attachmentfile/downloadfile?key=" + Uri.encode(sessionKey) + "&guid=" + Uri.encode(guid) + "&filename=" + Uri.encode(attachmentFile.uniqueName)

        // The file is saved under Documents/Attachments/<guid>/<uniqueName>, and an id of 0 is
        // treated as a failed enqueue.
        val fileId = fileDownloader.getFile(downloadUrl, Environment.DIRECTORY_DOCUMENTS, "/Attachments/$guid/", attachmentFile.uniqueName)
        if (fileId == 0L)
            return@withContext false
        // Cancelling the dialog cancels this specific download by its id.
        progressDialog.setOnCancelListener { fileDownloader.cancelDownload(fileId) }

        LogUtility.i(tag, "file_download_id from downloader: $fileId")
        var progress = fileDownloader.getProgress(fileId)
        // Polls every 100 ms until progress reaches 100. For example, a progress of 40 is shown on
        // the dialog, the loop sleeps and checks the status, then reads the progress again.
        while (progress < 100) {
            LogUtility.i(tag, "Progress: $progress")
            progressDialog.progress = progress
            // A progress of -1 is passed to the dialog and then ends polling.
            if (progress == -1)
                break
            SystemClock.sleep(100)
            // A status of 0 also ends polling, so the loop cannot continue after the downloader
            // stops reporting the download.
            if (fileDownloader.getStatus(fileId) == 0)
                break
            progress = fileDownloader.getProgress(fileId)
        }
        // The status is read again after the loop, so a loop that ended early still returns true
        // if the download has since succeeded.
        if (fileDownloader.getStatus(fileId) == DownloadManager.STATUS_SUCCESSFUL) {
            LogUtility.i(tag, "New AttachmentFile downloaded.")
            progressDialog.progress = 100
            // The short pause keeps the full bar visible before the dialog is dismissed. On
            // failure the dialog is left open for the caller.
            SystemClock.sleep(150)
            progressDialog.dismiss()
            return@withContext true
        }

        return@withContext false
    }

    fun createAttachmentFileOpenerIntent(file: File, uri: Uri): Intent {
        val i = Intent(Intent.ACTION_VIEW)
        val t = file.toString()
        when {
            t.contains(".doc") -> i.setDataAndType(uri, "application/msword")
            t.contains(".docx") -> i.setDataAndType(uri, "application/msword")
            t.contains(".pdf") -> i.setDataAndType(uri, "application/pdf")
            t.contains(".ppt") -> i.setDataAndType(uri, "application/vnd.ms-powerpoint")
            t.contains(".pptx") -> i.setDataAndType(uri, "application/vnd.ms-powerpoint")
            t.contains(".xls") -> i.setDataAndType(uri, "application/vnd.ms-excel")
            t.contains(".xlsx") -> i.setDataAndType(uri, "application/vnd.ms-excel")
            t.contains(".zip") -> i.setDataAndType(uri, "application/zip")
            t.contains(".rar") -> i.setDataAndType(uri, "application/x-rar-compressed")
            t.contains(".rtf") -> i.setDataAndType(uri, "application/rtf")
            t.contains(".wav") -> i.setDataAndType(uri, "audio/x-wav")
            t.contains(".mp3") -> i.setDataAndType(uri, "audio/x-wav")
            t.contains(".gif") -> i.setDataAndType(uri, "image/gif")
            t.contains(".jpg") -> i.setDataAndType(uri, "image/jpeg")
            t.contains(".jpeg") -> i.setDataAndType(uri, "image/jpeg")
            t.contains(".png") -> i.setDataAndType(uri, "image/png")
            t.contains(".txt") -> i.setDataAndType(uri, "text/plain")
            t.contains(".3gp") -> i.setDataAndType(uri, "video/*")
            t.contains(".mpg") -> i.setDataAndType(uri, "video/*")
            t.contains(".mpeg") -> i.setDataAndType(uri, "video/*")
            t.contains(".mpe") -> i.setDataAndType(uri, "video/*")
            t.contains(".mp4") -> i.setDataAndType(uri, "video/*")
            t.contains(".avi") -> i.setDataAndType(uri, "video/*")
            else -> i.setDataAndType(uri, "*/*")
        }
        // The read grant lets the receiving app open the content URI passed in.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK together with CLEAR_TASK starts the viewer in a fresh task that replaces any
        // existing task for it.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        return i
    }


    /**
     * Returns Pair(headers, headerToGroups). The global header, when present, always comes first,
     * and form headers follow in traversal order.
     */
    suspend fun getAttachmentsData(db: SQLiteDatabase, globalAttachmentsHeader: String, globalAttachmentsSubHeader: String, guid: String, mainFormId: Int, workOrderTitle: String, funcNameId: Int, tag: String) = withContext(Dispatchers.IO) {
        val attachmentHeaderData = ArrayList<String>()
        val attachmentDetailItems = HashMap<String, List<AttachmentDataFieldHierarchyData>>()

        // The set merges both sources, so duplicates are dropped only as far as AttachmentFile
        // equality recognises them.
        val globalAttachments = mutableSetOf<AttachmentFile>().also {
            it.addAll(AttachmentFile.getWorkOrderAttachmentList(guid, db))
            it.addAll(AttachmentFile.getMasterDataAttachmentList(funcNameId, db))
        }
        // The global entry is added only when at least one attachment exists, and it holds a
        // single group labelled with the subheader.
        if (globalAttachments.isNotEmpty()) {
            attachmentHeaderData.add(globalAttachmentsHeader)
            attachmentDetailItems[globalAttachmentsHeader] = listOf(
                AttachmentDataFieldHierarchyData(
                    globalAttachmentsSubHeader,
                    globalAttachments
                )
            )
        }

        // The main form's group is labelled with workOrderTitle; nested forms use their subform
        // field titles.
        populateWithDataFieldAttachmentsRecursive(db, guid, mainFormId, workOrderTitle, attachmentHeaderData, attachmentDetailItems, tag)
        return@withContext Pair(attachmentHeaderData, attachmentDetailItems)
    }


    /**
     * Collects the attachment data fields of the given form into the header list and detail map. This method
     * searches the database recursively for nested forms.
     */
    private fun populateWithDataFieldAttachmentsRecursive(
        db: SQLiteDatabase,
        guid: String,
        formId: Int,
        formDescription: String,
        attachmentHeaderData: MutableList<String>,
        attachmentDetailItems: MutableMap<String, List<AttachmentDataFieldHierarchyData>>,
        tag: String
    ) {
        // 35: attachment data field type
        val cursor: Cursor? = DataFieldDao.getFormFieldsWithDataFieldType(
            formId, 35, db, tag
        )
        // A null cursor skips only this form's own attachment fields; its subforms are still
        // visited below.
        if (cursor != null) {
            val hierarchyData = mutableListOf<AttachmentDataFieldHierarchyData>()
            if (cursor.moveToFirst()) {
                do {
                    val dataFieldId: Int =
                        cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                    val dataFieldDescription: String? =
                        cursor.getString(cursor.getColumnIndexOrThrow("Title"))

                    val attachmentsValueStr = getAttachmentFieldValue(db, guid, formId, dataFieldId, tag)
                    if (attachmentsValueStr != null) {
                        val fileNames = mutableSetOf<AttachmentFile>()
                        // The stored value is a comma-separated list with blank entries dropped,
                        // so "a.pdf,,b.jpg" yields two files.
                        val attachmentsStrArr = attachmentsValueStr.split(",").filter { !it.isBlank() }
                        attachmentsStrArr.forEach { fileName ->
                            val displayFileName = fileName.substringBefore(Config.ATTACHMENT_FILE_NAME_UUID_SEPARATOR) + (if (fileName.contains(".")) "." + fileName.substringAfter(".") else "")
                            fileNames.add(AttachmentFile(-1, 1, displayFileName, fileName))
                        }

                        // A field is listed only if it has at least one file, and its Title must
                        // then be non-null for the `!!` to hold.
                        if (fileNames.isNotEmpty())
                            hierarchyData.add(AttachmentDataFieldHierarchyData(dataFieldDescription!!, fileNames))
                    }

                } while (cursor.moveToNext())
            }
            cursor.close()
            // A form header is added only when one of its fields has files. A repeated title adds
            // a second header but replaces the earlier map entry.
            if (hierarchyData.isNotEmpty()) {
                attachmentHeaderData.add(formDescription)
                attachmentDetailItems[formDescription] = hierarchyData
            }
        }

        // 13: subform data field type
        val subFormCursor: Cursor? = DataFieldDao.getFormFieldsWithDataFieldType(
            formId, 13, db, tag
        )
        // Subforms are walked depth-first, so a nested form's header appears after its parent's
        // header and before those of later siblings.
        if (subFormCursor != null) {
            if (subFormCursor.moveToFirst()) {
                do {
                    val dataFieldId =
                        subFormCursor.getInt(subFormCursor.getColumnIndexOrThrow("_id"))
                    val nestedFormId = DataFieldAttributeDao.getFormIdForDataField(db, dataFieldId, tag)
                    if (nestedFormId != null) {
                        val nestedFormDescription =
                            subFormCursor.getString(subFormCursor.getColumnIndexOrThrow("Title"))
                        populateWithDataFieldAttachmentsRecursive(
                            db,
                            guid,
                            nestedFormId,
                            nestedFormDescription,
                            attachmentHeaderData,
                            attachmentDetailItems,
                            tag
                        )
                    } else {
                        // A subform whose form id cannot be resolved is logged and skipped, and
                        // the remaining subforms are still processed.
                        LogUtility.e(tag, "Could not find form id for subform with data field id: $dataFieldId")
                    }
                } while (subFormCursor.moveToNext())
            }
            subFormCursor.close()
        }
    }


    /**
     * Scans every previous data row for the form, parsing its Data column as a JSON array of
     * objects. Each object whose DataFieldId matches adds its non-empty Value, joined by commas
     * across rows; for example, rows holding "a.pdf" and "b.jpg" give "a.pdf,b.jpg". Returns null
     * when nothing matches.
     */
    private fun getAttachmentFieldValue(db: SQLiteDatabase, guid: String, formId: Int, attachmentFieldId: Int, tag: String): String? {
        var attachments: String? = null
        var cursor: Cursor? = null
        try {
            cursor = FunctionDao.getPreviousDataForFormId(db, tag, guid, formId)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val dataString: String = cursor.getString(cursor.getColumnIndexOrThrow("Data"))
                    // Malformed JSON in one row is logged and skipped, and later rows are still
                    // read.
                    try {
                        val jsonArray = JSONArray(dataString)
                        for (k in 0 until jsonArray.length()) {
                            val jsonObject = jsonArray.getJSONObject(k)
                            val dataFieldId = jsonObject.getInt("DataFieldId")
                            if (attachmentFieldId == dataFieldId) {
                                // A JSON null Value is treated the same as an empty string and
                                // contributes nothing.
                                val value: String? = if (jsonObject.isNull("Value")) null else jsonObject.getString("Value")
                                if (value.isNullOrEmpty())
                                    continue
                                attachments = if (attachments != null)
                                    "$attachments,$value"
                                else
                                    value
                            }
                        }
                    } catch (e: Exception) {
                        LogUtility.e(tag, e)
                    }
                } while (cursor.moveToNext())
            }
        } catch (e: SQLiteException) {
            // On a database error, whatever was collected before the failure is still returned.
            LogUtility.e(tag, e)
        }

        // Closing happens after the try block, so the cursor is also released when a
        // SQLiteException was caught.
        cursor?.close()
        return attachments
    }
}

/*
 * Uploads locally recorded attachment files for one guid to a fixed server endpoint and records
 * each file's outcome in the file table. Callers can send UploadAttachmentFile messages to the
 * actor, which runs uploadAttachmentFiles for one message at a time on the IO dispatcher; the
 * function can also be called directly. Each call reads at most ten pending rows and posts each
 * existing file with the session key and guid. It then marks the row completed, failed or errored,
 * and the companion flag isRunningRequest is set for the duration of the call.
 */
package no.qualebex.collectorpro.domain.dataupload.uploaders

import android.content.Context
import android.database.Cursor
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.withContext
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FileDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.network.urlconnection.NetworkManager
import no.qualebex.collectorpro.domain.network.urlconnection.Response
import org.json.JSONException
import org.json.JSONObject

@Singleton
class AttachmentFileUploader @Inject constructor() {
    /**
     * The actor handles its channel messages in order, so uploads sent through it never overlap;
     * direct calls to uploadAttachmentFiles do not go through this queue.
     */
    @OptIn(ObsoleteCoroutinesApi::class)
    val actor: SendChannel<UploadAttachmentFile> = CoroutineScope(Dispatchers.IO).actor {
        // To be sure we call the uploadAttachmentFiles once at the time.
        for (msg in channel) uploadAttachmentFiles(msg.context, msg.guid)
    }

    /**
     * Uploads the pending files that belong to [guid].
     * [guid] The files with this guid are uploaded.
     * [context] The app's current context.
     */
    suspend fun uploadAttachmentFiles(context: Context, guid: String) = withContext(Dispatchers.IO, {
        // Get the lines we want upload.
        val currentAuth = Auth(context)
        val db = DatabaseHelper.getInstance(context).myWritableDatabase
        val networkManager = NetworkManager(context)

        // Caps the rows read per call; any further pending files for the guid wait for a later
        // call.
        val imageMaxRowsToSync = 10
        // Holds the row in progress so the catch blocks can mark it; it is still 0 if an exception
        // is thrown before the first row is read.
        var currentFileId = 0
        var pendingFiles: Cursor? = null
        try {
            // Mark a request as running.
            isRunningRequest = true
            val url = URL(S_URL)
            pendingFiles = FileDao.getPendingUploadsWithGuid(guid, imageMaxRowsToSync, db!!)
            // moveToFirst returns false on an empty cursor, so no upload is attempted and only the
            // finally block runs.
            if (pendingFiles != null && pendingFiles.moveToFirst()) {
                // Built once and sent unchanged with every file in the batch.
                val properties = JSONObject()
                properties.put("Key", currentAuth.sesKey)
                properties.put("Guid", guid)

                do {
                    val colIdFile = pendingFiles.getColumnIndexOrThrow("_id")
                    currentFileId = pendingFiles.getInt(colIdFile)

                    val columnPathIndex = pendingFiles.getColumnIndexOrThrow("path")
                    val filePath = pendingFiles.getString(columnPathIndex)
                    val file = File(filePath)

                    // A missing file gets a sync error without any network call.
                    if (file.exists()) {
                        val uploadResult: Response<Boolean> = networkManager.uploadFile(file, properties, url) as Response<Boolean>
                        // A row is completed only when the response succeeded and its data is
                        // true; a successful response with false data is recorded as failed with
                        // the response message.
                        if (uploadResult.isSuccess && uploadResult.data as Boolean) {
                            FileDao.setSyncCompleted(currentFileId, db)
                        } else {
                            FileDao.setSyncFailed(currentFileId, uploadResult.message, db)
                        }

                    } else {
                        FileDao.setSyncError(currentFileId, TAG + ": The file does not exist.", db)
                    }

                } while (pendingFiles.moveToNext())
            }

        } catch (e: NullPointerException) {
            // Only these three exception types are recorded on the current row; any other
            // exception leaves the function after the finally block.
            FileDao.setSyncError(currentFileId, "$TAG: $e", db!!)
            LogUtility.e(TAG, e)
        } catch (e: JSONException) {
            FileDao.setSyncError(currentFileId, "$TAG: $e", db!!)
            LogUtility.e(TAG, e)
        } catch (e: MalformedURLException) {
            FileDao.setSyncError(currentFileId, "$TAG: $e", db!!)
            LogUtility.e(TAG, e)
        } finally {
            // Runs on every exit path, so the cursor is closed and the flag cleared even when an
            // exception escapes.
            pendingFiles?.close()
            // The request is no longer running.
            isRunningRequest = false
        }
    }) // End of withContext(...)

    companion object {
        private const val S_URL = "https://uploads.example/MobileApi/functiondata/uploadfile/"
        private const val TAG = "AttachmentFileUploader"
        // Shared by all callers; set to true at the start and false in the finally block of each
        // call.
        var isRunningRequest = false // True while an upload request is running.
    }
}

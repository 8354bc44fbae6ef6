/*
 * Uploads signature files for one guid to a fixed endpoint and records each file's sync outcome in
 * the local database. Guids sent to the actor channel are handled one after another on the IO
 * dispatcher. For each pending row, the file is sent with a JSON body holding the session key and
 * guid, and the row is then marked completed, failed or errored. A companion flag tells whether an
 * upload is running.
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
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.withContext
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FileDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.network.urlconnection.NetworkManager
import org.json.JSONException
import org.json.JSONObject

@Singleton
class SignatureFileUploader @Inject constructor() {
    // Processes queued signature uploads one at a time
    val actor: SendChannel<UploadSignatureFile> = CoroutineScope(Dispatchers.IO).actor<UploadSignatureFile> {
        // Each upload is awaited before the next message is read, so guids queued here never
        // overlap.
        for (file in channel) {
            uploadSignatureFile(file.context, file.guid)
        }
    }
    suspend fun uploadSignatureFile(ctx: Context, guid: String) = withContext(Dispatchers.IO) {
        val auth = Auth(ctx)
        val db = DatabaseHelper.getInstance(ctx).myWritableDatabase
        val manager = NetworkManager(ctx)
        var cursor: Cursor? = null
        // Holds the last row read so the catch blocks mark that row; if a failure comes before any
        // row is read, it stays 0.
        var dbId = 0
        try {
            isRunningRequest = true
            val sUrl = URL(S_URL)
            // 8 is the file type of pending signature uploads
            cursor = FileDao.getPendingUploadsWithGuid(guid, 8, db!!)
            if (cursor != null && cursor.moveToFirst()) {
                // One JSON body serves every file of this guid.
                val jsonData = JSONObject()
                jsonData.put("Key", auth.sesKey)
                jsonData.put("Guid", guid)
                do {
                    dbId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                    val path = cursor.getString(cursor.getColumnIndexOrThrow("path"))
                    val imageFile = File(path)
                    if (imageFile.exists()) {
                        val result = manager.uploadFile(imageFile, jsonData, sUrl)
                        // Completion needs a successful result whose data is true; anything else
                        // stores the result message as the failure reason.
                        if (result.isSuccess && result.data as Boolean) {
                            FileDao.setSyncCompleted(dbId, db)
                        } else {
                            FileDao.setSyncFailed(dbId, result.message, db)
                        }
                    } else {
                        // A missing file is marked as an error, and the loop moves on to the next
                        // row.
                        FileDao.setSyncError(dbId, "SignatureFileUploader: The file does not exist.", db)
                    }
                } while (cursor.moveToNext())
            }
        } catch (eNull: NullPointerException) {
            FileDao.setSyncError(dbId, "SignatureFileUploader: $eNull", db!!)
            LogUtility.e(TAG, eNull)
        } catch (e: JSONException) {
            FileDao.setSyncError(dbId, "SignatureFileUploader: $e", db!!)
            LogUtility.e(TAG, e)
        } catch (e: MalformedURLException) {
            FileDao.setSyncError(dbId, "SignatureFileUploader: $e", db!!)
            LogUtility.e(TAG, e)
        } finally {
            // Runs on every exit, so the flag and cursor are reset even when an exception
            // propagates.
            isRunningRequest = false
            cursor?.close()
        }
    }

    companion object {
        private const val TAG = "SignatureFileUploader"
        private const val S_URL = "https://api.vendor.example/MobileApi/functiondata/UploadSignature/"
        var isRunningRequest = false
    }
}

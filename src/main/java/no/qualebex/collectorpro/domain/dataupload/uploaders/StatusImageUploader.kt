/*
 * Uploads the pending status-image files recorded for one guid, working on the IO dispatcher. It
 * reads the pending rows from the local database and builds JSON parameters for each row from the
 * session key, the guid and the row's stored Status value. It then sends the row's file through
 * NetworkManager and marks the row completed, failed (with the server's message) or in error. A
 * shared companion flag reports whether an upload call is in progress.
 */
package no.qualebex.collectorpro.domain.dataupload.uploaders

import android.content.Context
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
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
class StatusImageUploader @Inject constructor() {

    companion object {
        private const val S_URL = "https://uploads.example/MobileApi/FunctionData/uploadstatusimage"
        private const val TAG = "StatusImageFileUploader"
        /**
         * Shared by all callers through the companion; set true once work starts and reset in the
         * outer finally, whatever the outcome.
         */
        var isRunningRequest = false
    }

    suspend fun uploadStatusImageFile(ctx: Context, guid: String?) = withContext(Dispatchers.IO) {
        // A null guid returns at once, without opening the database or touching the flag.
        if (guid == null) return@withContext

        val auth = Auth(ctx)
        val myWritableDatabase = DatabaseHelper.getInstance(ctx).myWritableDatabase
        val manager = NetworkManager(ctx)
        // Holds the row currently being handled so the catch blocks can mark it; it stays 0 if an
        // exception comes before the first row is read.
        var id: Int
        id = 0
        try {
            isRunningRequest = true
            val url = URL(S_URL)
            // 6 is the status image file type
            val cursor = FileDao.getPendingUploadsWithGuid(guid, 6, myWritableDatabase!!)
            try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    id =
                        cursor.getInt(cursor.getColumnIndexOrThrow("_id"))

                    val params = JSONObject().apply {
                        put("Key", auth.sesKey)
                        put("Guid", guid)
                        val data = cursor.getString(cursor.getColumnIndexOrThrow("data"))
                        if (data != null) {
                            // Only the "Status" field of the stored JSON is sent; null data leaves
                            // FunctionDataStatus out, and invalid JSON throws a JSONException that
                            // ends the loop.
                            put("FunctionDataStatus", JSONObject(data)["Status"])
                        }
                    }

                    val file = File(cursor.getString(cursor.getColumnIndexOrThrow("path")))
                    if (file.exists()) {
                        val apiResponse = manager.uploadFile(file, params, url) as Response<Boolean>
                        // A row counts as done only when the call succeeded and the payload is
                        // true; otherwise the response message is recorded as the failure.
                        if (apiResponse.isSuccess && apiResponse.data)
                            FileDao.setSyncCompleted(id, myWritableDatabase)
                        else {
                            FileDao.setSyncFailed(id, apiResponse.message, myWritableDatabase)
                        }
                    } else FileDao.setSyncError(
                        id,
                        "$TAG: The file does not exist.",
                        myWritableDatabase
                    )
                } while (cursor.moveToNext())
            }
            } finally {
            // Runs in the inner finally so the cursor is closed even when an exception goes on to
            // the outer catch blocks.
            cursor?.close()
            }
        } catch (e: NullPointerException) {
            // Each of the four catches records the exception text on the current row, logs it and
            // skips the rows still left.
            FileDao.setSyncError(id, "$TAG: $e", myWritableDatabase!!)
            LogUtility.e(TAG, e)
        } catch (e: JSONException) {
            FileDao.setSyncError(id, "$TAG: $e", myWritableDatabase!!)
            LogUtility.e(TAG, e)
        } catch (e: MalformedURLException) {
            FileDao.setSyncError(id, "$TAG: $e", myWritableDatabase!!)
            LogUtility.e(TAG, e)
        } catch (e: IllegalArgumentException) {
            FileDao.setSyncError(id, "$TAG: $e", myWritableDatabase!!)
            LogUtility.e(TAG, e)
        } finally {
            isRunningRequest = false
        }
    }
}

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

/**
 * Uploads the image files that are pending upload for a given guid.
 * Requests are queued through [actor] and handled one at a time.
 */
@Singleton
class ImageFileUploader @Inject constructor() {

    /**
     * Actor that receives upload requests and processes them in order
     */
    @OptIn(ObsoleteCoroutinesApi::class)
    val actor: SendChannel<UploadImageFile>

    init {
        // The actor's default channel is a rendezvous channel, so a sender suspends until this
        // single loop takes the request, and uploads never run concurrently.
        actor = CoroutineScope(Dispatchers.IO).actor{
            for (msg in channel) {
                uploadImageFile(msg.context, msg.guid)
            }
        }
    }

    companion object {
        /**
         * The logcat tag for this class
         */
        private const val TAG = "ImageFileUploader"

        /**
         * A global flag to track whether this class is currently processing a
         * request sent to it. The value is set to true when an upload starts,
         * and is set back to false when it ends, whether successfully or not.
         */
        var isRunningRequest = false

        /**
         * Endpoint the image files are uploaded to
         */
        private const val S_URL: String = "https://collector.example/MobileApi/functiondata/uploadimage/"
    }

    /**
     * Uploads every file with upload status 3 for the given guid and
     * records the result of each upload in the database.
     */
    suspend fun uploadImageFile(
            ctx: Context,
            guid: String
   ) = withContext(Dispatchers.IO) {
        val auth = Auth(ctx)
        val db = DatabaseHelper.getInstance(ctx).myWritableDatabase
        val networkManager = NetworkManager(ctx)

        // Declared outside the try so the catch blocks can mark the row being processed when the
        // exception was thrown; it stays 0 if the failure happens before any row is read.
        var id = 0
        var cursor: Cursor? = null
        try {
            isRunningRequest = true
            // Built inside the try so a bad endpoint is recorded through the MalformedURLException
            // handler.
            val url = URL(S_URL)

            cursor = FileDao.getPendingUploadsWithGuid(guid, 3, db!!)
            if (cursor != null && cursor.moveToFirst()) {
                // Built once per guid; the same key and guid accompany every file in the batch.
                val jsonData = JSONObject().apply{
                    put("Key", auth.sesKey)
                    put("Guid", guid)
                }
                do {
                        id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                        val localPath = cursor.getString(cursor.getColumnIndexOrThrow("path"))
                        val file = File(localPath)
                        // A missing local file is recorded as an error without any network call,
                        // and the loop moves on.
                        if (file.exists()) {
                            val result = networkManager.uploadFile(file, jsonData, url) as Response<Boolean>
                            // Both the transport result and the server's boolean must be true to
                            // count as completed.
                            if (result.isSuccess && result.data) {
                                FileDao.setSyncCompleted(id, db)
                            } else {
                                FileDao.setSyncFailed(id, result.message, db)
                            }
                        } else {
                            FileDao.setSyncError(
                                    id,
                                    "ImageFileUploader: The file does not exist.",
                                    db
                            )
                        }
                    } while (cursor.moveToNext())
                }

        } catch (ex: NullPointerException) {
            FileDao.setSyncError(id, "ImageFileUploader: $ex", db!!)

            LogUtility.e(TAG, ex)
        } catch (ex: JSONException) {
            FileDao.setSyncError(id, "ImageFileUploader: $ex", db!!)

            LogUtility.e(TAG, ex)

        } catch (ex: MalformedURLException) {
            FileDao.setSyncError(id, "ImageFileUploader: $ex", db!!)
            LogUtility.e(TAG, ex)

        } finally {
            // Runs on every exit, including exception types not caught above, so the flag never
            // stays true.
            isRunningRequest = false
            cursor?.close()
        }
    }
}

/*
 * Uploads the GPS trail files stored for one guid to a fixed endpoint and tracks the work in the
 * local queue table. Requests come through the actor channel, which handles them one at a time on
 * the IO dispatcher, or through direct calls to uploadGpsFile. Each call uses a queue row, sends
 * each pending trail file and renames every sent file. Only when every file in the folder counts
 * as sent does it remove the queue row and clear the folder.
 */
package no.qualebex.collectorpro.domain.dataupload.uploaders

import android.content.Context
import android.os.Environment
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.QueueDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.urlconnection.NetworkManager
import no.qualebex.collectorpro.domain.network.urlconnection.Response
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
import org.json.JSONException
import org.json.JSONObject

@Singleton
class GpsFileUploader @Inject constructor() {

    companion object {
        private const val TAG = "GpsFileUploader"
        private const val S_URL = "https://api.uploads.example/MobileApi/functiondata/uploadgpstrails/"
        /**
         * Set at the start of each upload call and reset in its finally block, so it becomes false
         * as soon as any one call ends, even if another direct call is still running.
         */
        var isRunningRequest = false
    }

    /**
     * Messages are processed strictly in order, and each upload finishes before the next starts;
     * no queue id is passed, so each message adds a new queue row.
     */
    val actor: SendChannel<UploadGpsFile> = CoroutineScope(Dispatchers.IO).actor<UploadGpsFile> {
        for (uploadFile in channel) {
            uploadGpsFile(
                uploadFile.context,
                uploadFile.guid,
                uploadFile.queref2)
        }
    }

    /**
     * When queueIdParam is non-null, that existing row receives errors and the final removal, and
     * no new row is added.
     */
    suspend fun uploadGpsFile(ctx: Context, guid: String?, queref2: String?, queueIdParam: Long? = null) {
        withContext(Dispatchers.IO) {
            isRunningRequest = true
            try {
                val db = DatabaseHelper.getInstance(ctx).myWritableDatabase
                val sharedPref = Auth(ctx)
                // insert the guid into the queue unless a queue id was given
                val queueId = queueIdParam ?: QueueDao.add(
                    QueueDao.QMODE_POST,
                    QueueDao.QTYPE_GPSTRAILS,
                    guid, queref2, db!!, TAG)

                val nc = NetworkManager(ctx)
                val serverAddress = URL(S_URL)
                val gpsTrailsDirectory = File("${ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/gpstrail/$guid/")

                val rtc = RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_RUNTIME)
                if (!gpsTrailsDirectory.exists()) {
                    LogUtility.i(TAG, "File do not exist.")
                    // Leaves the queue row from above in place.
                    return@withContext
                }
                val nameValuePairs = JSONObject()
                nameValuePairs.put("Key", sharedPref.getSesKey())
                nameValuePairs.put("Guid", guid)
                LogUtility.i(TAG, "queref2: $queref2")
                // queref2 must be JSON holding both RunningInspection keys; otherwise a
                // JSONException is thrown and logged below, and the call ends before any upload.
                if (queref2 != null) {
                    val json = JSONObject(queref2)
                    nameValuePairs.put("DataFieldId", json.get("RunningInspectionDatafieldId"))
                    nameValuePairs.put("FormIndex", json.get("RunningInspectionIndex"))
                }

                // listFiles returns null if the path cannot be listed as a directory; the
                // resulting NullPointerException is caught and logged below.
                val fileList = gpsTrailsDirectory.listFiles()!!


                LogUtility.i(TAG, "IS_INSPECTION_RUNNING: ${rtc.getBoolean("isInspectionRunning", false)} INSPECTION_GUID: ${rtc.getString("RunningInspectionGuid", "")}" +
                        " guid to upload : ${guid}")

                var numberOfFilesUploaded = 0

                for (file in fileList) {
                    if (file.absolutePath.endsWith(".upload")) {
                        // The remote name keeps only the text before the first dot: trail.upload
                        // becomes trail.running while an inspection for this same guid is running,
                        // otherwise trail.stopped.
                        val filename = file.name.split(".")
                        val response = nc.uploadFile(file,
                            if (rtc.getBoolean("isInspectionRunning", false)
                                && rtc.getString("RunningInspectionGuid", "") == guid) {
                                "${filename[0]}.running"
                            } else {
                                "${filename[0]}.stopped"
                            },
                            nameValuePairs, serverAddress) as Response<JSONObject>
                        if (response.isSuccess()) {
                            QueueDao.removeFromQueue(1, 4, guid!!, "", db!!, TAG)
                            // The suffix is appended, giving trail.upload.done, so later runs skip
                            // the file in the .upload check and count it in the .done branch.
                            file.renameTo(File("${file.absolutePath}.done"))
                            numberOfFilesUploaded++
                        } else {
                            QueueDao.setError(queueId, TAG + ": " + response.message, db!!)
                        }
                    } else if (file.absolutePath.endsWith(".done")) {
                        numberOfFilesUploaded++
                    }
                }

                // Failed uploads or files with other suffixes keep the count below the total: with
                // a.upload sent, b.upload.done present and c.upload failing, 2 of 3 count and the
                // queue row stays.
                if (numberOfFilesUploaded != fileList.size) {
                    LogUtility.i(TAG, "Not removing from the queue. numberOfFilesUploaded = $numberOfFilesUploaded fileList.length =${fileList.size}")
                } else {
                    LogUtility.i(TAG, "Removing from the queue and deleting .done trail files for guid: $guid. numberOfFilesUploaded = $numberOfFilesUploaded fileList.length =${fileList.size}")
                    QueueDao.removeFromQueue(queueId, db!!, TAG)

                    if (gpsTrailsDirectory.exists()) {
                        for (file in gpsTrailsDirectory.listFiles()!!) {
                            if (file.absolutePath.endsWith(".done")) {
                                file.delete()
                            }
                        }
                        // The folder is deleted only if nothing but .done files was in it.
                        if (gpsTrailsDirectory.listFiles()!!.isEmpty()) {
                            gpsTrailsDirectory.delete()
                        }
                    }
                }
            } catch (e: NullPointerException) {
                LogUtility.e(TAG, e)
            } catch (e: JSONException) {
                LogUtility.e(TAG, e)
            } catch (e: MalformedURLException) {
                LogUtility.e(TAG, e)
            } finally {
                isRunningRequest = false
            }
        }
    }

}

/*
 * Runs road database updates in the background, driven by two intent actions. The UPDATE action
 * asks the server through CountyService whether updates exist. If they do, it downloads a zip with
 * FileDownloader, polling its progress, and records the outcome in the Update-NVDB_V2 runtime
 * flag; after a confirmed download it also tells the server the download is complete. The RUN
 * action reads the first fully readable zip entry as UTF-8 text, renames the zip, applies the text
 * with SqliteRoadDatabase, then clears the flag and broadcasts NO_UPDATE with the row count. The
 * auth, downloader and config fields are built per intent in onHandleIntent, and every other
 * method relies on that.
 */
package no.qualebex.collectorpro.domain.datasync.nvdb

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteException
import android.os.Environment
import android.os.SystemClock

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import dagger.hilt.android.AndroidEntryPoint

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import javax.inject.Inject

import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.roaddb.SqliteRoadDatabase
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.FileDownloader
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.county.CountyService

/**
 * Hilt generates the base class Hilt_RoadDbUpdateIntentService, which injects countyService before
 * intents are handled.
 */
@AndroidEntryPoint(IntentService::class)
class RoadDbUpdateIntentService : Hilt_RoadDbUpdateIntentService(TAG) {
    @Inject lateinit var countyService: CountyService

    /**
     * These stay unset until onHandleIntent assigns them, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var auth: Auth
    private lateinit var fileDownloader: FileDownloader
    private lateinit var rtc: RunTimeConfig

    /**
     * IntentService hands intents over one at a time on a worker thread, so the blocking requests
     * and sleeps below run off the main thread. A null intent is ignored, and an unknown action
     * only builds the fields.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            auth = Auth(this)
            fileDownloader = FileDownloader(this)
            rtc = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME)
            val action = intent.action

            when (action) {
                UPDATE -> {
                    handleCheckUpdate()
                }
                RUN -> {
                    // When no readable file exists this passes null, and updateDatabase still
                    // clears the flag and broadcasts a count of 0.
                    val dbUpdateData = readUpdateFile()
                    updateDatabase(dbUpdateData)
                }
            }
        }
    }

    /**
     * The flag is set to true only after a confirmed download, and the server is told only in that
     * case.
     */
    private fun handleCheckUpdate() {
        if (checkUpdatesFromServer()) {
            val isFileReady = downloadUpdateFile()
            if (isFileReady) {
                LogUtility.i(TAG, "handleCheckUpdate() >> Update downloaded.")
                rtc.setBoolean("Update-NVDB_V2", true)
                downloadCompletedNotifyServer()
            } else {
                rtc.setBoolean("Update-NVDB_V2", false)
                LogUtility.e(TAG, "handleCheckUpdate() >> Update download failed.")
            }
        }
    }

    /**
     * A missing body, a response rejected by validateResponse, or any null result from
     * performRequestSync all count as no updates.
     */
    private fun checkUpdatesFromServer(): Boolean {
        val hasUpdates = RetrofitNetworkManager.performRequestSync(TAG, Connectivity(this), false) {
            val dto = countyService.checkRoadMapDatabaseUpdates(auth.sesKey).execute()
            val hasUpdatesDto = dto.body()

            if (hasUpdatesDto != null) {
                if (RetrofitNetworkManager.validateResponse(auth, TAG, dto.code(), hasUpdatesDto.responseStatus, dto.raw())) {
                    hasUpdatesDto.data
                } else {
                    null
                }
            } else {
                null
            }
        }
        return hasUpdates ?: false
    }

    private fun downloadUpdateFile(): Boolean {
        // Removes a zip left over from an earlier run before the new download starts.
        val oldFile = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + UPDATE_FILE_LOCATION + UPDATE_FILE_NAME)
        if (oldFile.exists()) {
            oldFile.delete()
        }

        // Call the download manager
        val sdk = String.format("%s%s", "https://collector.example/MobileApi/county/DownloadUpdatesV2?key=", auth.sesKey)
        val file_download_id = fileDownloader.getFile(sdk, Environment.DIRECTORY_DOWNLOADS,
                "/Nvdb-update-v2/", UPDATE_FILE_NAME)

        // A download id of 0 is taken to mean the download never started.
        if (file_download_id == 0L) {
            return false
        }
        LogUtility.i(TAG, "downloadUpdateFile() >> file_download_id from downloader :$file_download_id")
        // The loop checks every 500 ms and ends when progress reaches 100 or equals -1, or when
        // getStatus returns 0. For example, progress 40 sleeps and checks again, and a later 100
        // ends the loop. No time limit applies beyond these conditions.
        var progress = fileDownloader.getProgress(file_download_id)

        // Check if the download is complete and then move on. On successful download DownloadManager.STATUS_SUCCESSFUL will be returned.
        while (progress < 100 && progress != -1) {
            SystemClock.sleep(500) // Sleep before next check
            if (fileDownloader.getStatus(file_download_id) == 0) {
                break
            }
            progress = fileDownloader.getProgress(file_download_id)
        }
        // Success is judged only by a fresh status check equal to 8, whatever condition ended the
        // loop.
        return fileDownloader.getStatus(file_download_id) == 8
    }

    /**
     * The outcome is only logged, and both null and false leave the runtime flag true.
     */
    private fun downloadCompletedNotifyServer() {
        val markedComplete = RetrofitNetworkManager.performRequestSync(TAG, Connectivity(this), false) {
            val dto = countyService.nvdbUpdatesDownloadCompleted(auth.sesKey).execute()
            val downloadCompletedDto = dto.body()

            if (downloadCompletedDto != null) {
                if (RetrofitNetworkManager.validateResponse(auth, TAG, dto.code(), downloadCompletedDto.responseStatus, dto.raw())) {
                    downloadCompletedDto.data
                } else {
                    null
                }
            } else {
                null
            }
        }

        if (markedComplete == null) {
            LogUtility.w(TAG, "NVDB update data returned null")
        } else if (!markedComplete) {
            LogUtility.w(TAG, "NVDB update data returned false")
        }
    }

    /**
     * Returns the whole content of the first entry that reads without error, or null when the file
     * is missing or no entry can be read.
     */
    private fun readUpdateFile(): String? {
        try {
            val file = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/Nvdb-update-v2/" + "nvdbupdates.zip")
            if (!file.exists()) {
                LogUtility.e(TAG, "readUpdateFile >> Update file does not exist.")
                return null
            }
            // After a successful read the zip is renamed to this name, so a later RUN finds no
            // update file and returns null.
            val processed = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/Nvdb-update-v2/" + "_done.zip")
            val fis = FileInputStream(file)
            val zis = ZipInputStream(fis)
            try {
            var ze: ZipEntry? = zis.nextEntry

            // Returns the content of the first entry that can be read completely
            while (ze != null) {
                LogUtility.i(TAG, "readUpdateFile() >> Unzipping " + ze.name + ", Size : " + ze.size)
                val buffer = ByteArray(1024)
                // The entire entry is held in memory, which is why OutOfMemoryError is caught
                // below.
                val baos = ByteArrayOutputStream()
                try {
                    var readLen: Int
                    while (zis.read(buffer).also { readLen = it } != -1) {
                        baos.write(buffer, 0, readLen) // consider try with resource
                    }
                    val fileContent = baos.toString("UTF-8")
                    // Both streams are closed before the rename, and any earlier processed file is
                    // deleted first so the rename target is free.
                    fis.close()
                    zis.close()
                    if (processed.exists()) {
                        processed.delete()
                    }
                    file.renameTo(processed)
                    return fileContent
                } catch (ex: IOException) {
                    LogUtility.e(TAG, ex)
                } catch (e: OutOfMemoryError) {
                    LogUtility.e(TAG, e.message)
                }
                ze = zis.nextEntry
            }
            } finally {
                zis.close()
            }
        } catch (ex: IOException) {
            LogUtility.e(TAG, ex)
        }
        return null
    }

    /**
     * rowsAdded stays 0 when there is no data or no road database.
     */
    private fun updateDatabase(sqlData: String?) {
        LogUtility.i(TAG, "updateDatabase called")
        var rowsAdded: Long = 0
        if (sqlData != null) {
            if (hasRoadDatabase(this)) {
                // On SQLiteException the method returns before removeUpdateIcon, so the flag stays
                // true and nothing is broadcast.
                rowsAdded = try { SqliteRoadDatabase.getInstance().updateDB(this, sqlData) } catch (e: SQLiteException) {
                    // The update was rolled back, so it stays pending.
                    LogUtility.e(TAG, "updateDatabase() >> The update failed and was rolled back.")
                    return
                }
                LogUtility.i(TAG, "updateDatabase() >> Number of rows added to Locations table: $rowsAdded")
            } else {
                LogUtility.e(TAG, "Tried updating the road database but it doesn't exist.")
            }
        }
        // This is also reached for null data and for a missing database, which clears the flag and
        // broadcasts 0.
        removeUpdateIcon(rowsAdded)
    }

    /**
     * Receivers registered with LocalBroadcastManager for NO_UPDATE read the count from the
     * rowsAdded extra.
     */
    private fun removeUpdateIcon(rowsAdded: Long) {
        rtc.setBoolean("Update-NVDB_V2", false)
        val intent = Intent()
        intent.putExtra("rowsAdded", rowsAdded)
        intent.action = NO_UPDATE
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    companion object {
        private const val TAG = "RoadDbUpdateIntentService"
        private const val UPDATE = "no.qualebex.collectorpro.domain.roadlocation.action.checkupdate"
        private const val RUN = "no.qualebex.collectorpro.domain.roadlocation.action.run"
        private const val UPDATE_FILE_LOCATION = "/Nvdb-update-v2/"
        private const val UPDATE_FILE_NAME = "nvdbupdates.zip"
        /**
         * Public so that receivers outside this class can filter for the broadcast.
         */
        const val NO_UPDATE = "no.qualebex.collectorpro.domain.roadlocation.action.noupdate"

        /**
         * Starts this service to check for road database updates, if a road database exists.
         */
        @JvmStatic
        fun checkUpdate(context: Context) {
            if (!hasRoadDatabase(context)){
                LogUtility.w(TAG, "checkUpdate called without an existing road database.")
                return
            }
            val intent = Intent(context, RoadDbUpdateIntentService::class.java)
            intent.action = UPDATE
            context.startService(intent)
        }

        @JvmStatic
        fun runUpdate(context: Context) {
            val intent = Intent(context, RoadDbUpdateIntentService::class.java)
            intent.action = RUN
            context.startService(intent)
        }

        /**
         * Used both on the caller's thread by checkUpdate and on the worker thread by
         * updateDatabase.
         */
        private fun hasRoadDatabase(context: Context): Boolean {
            return SqliteRoadDatabase.getInstance().checkDbExist(context)
        }
    }
}

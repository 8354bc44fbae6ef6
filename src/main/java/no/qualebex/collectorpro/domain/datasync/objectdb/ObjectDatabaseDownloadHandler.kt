/*
 * Downloads a zipped object database through FileDownloader, waits for it by polling, unzips it
 * into the app's documents folder and reports the outcome on the main thread.
 * downloadObjectDatabase only queues a message into an actor, which runs downloadObjectDbFile for
 * one message at a time on the IO dispatcher. Callers can also call downloadObjectDbFile directly
 * as a suspend function, which bypasses that queue. Each attempt first resets two version counters
 * in the runtime config. The result goes to at most one listener, which is kept in a mutable
 * field.
 */
package no.qualebex.collectorpro.domain.datasync.objectdb

import android.app.DownloadManager
import android.content.Context
import android.os.Environment
import android.os.SystemClock
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.objectdb.ObjectDatabase
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.FileDownloader
import no.qualebex.collectorpro.domain.utilities.FileUtility

/**
 * A utility class that helps to download object database file and notify relevant
 * event listeners.
 *
 */
@Singleton
class ObjectDatabaseDownloadHandler @Inject constructor (
    @ApplicationContext private val applicationContext: Context){

    /**
     * Only one listener is kept, and a later setListener replaces it. When this is null, outcomes
     * are only logged and returned.
     */
    private var listener: ObjectDatabaseDownloadListener? = null
    private val rtc: RunTimeConfig = RunTimeConfig(applicationContext, RunTimeConfig.CONFIG_TYPE_RUNTIME)

    // Handles download requests one at a time
    @OptIn(ObsoleteCoroutinesApi::class)
    private val actor: SendChannel<DownloadObjectDatabase> = CoroutineScope(Dispatchers.IO).actor {
        // The loop waits for each downloadObjectDbFile call to finish before it takes the next
        // message, so queued downloads never overlap. The message content and the Boolean result
        // are both ignored.
        for(element in channel){
           downloadObjectDbFile()
        }
    }

    companion object {
        private const val TAG: String = "ObjectDatabaseDownloadHandler"
        private const val INITIAL_DB_ZIP_FILE_NAME: String = "obdInitFile.zip"
        /**
         * The slashes on both sides let this value sit directly between a directory path and a
         * file name, as in "<downloads dir>" + "/odb/" + "obdInitFile.zip".
         */
        private const val INITIAL_DB_FILE_LOCATION: String = "/odb/"
        /**
         * It ends in "?" so that "key=" plus the session key can be appended directly.
         */
        private const val S_URL_INITIAL_DB: String = "object/getInitialObjectDatabaseFile?"
    }

    fun downloadObjectDatabase(){
        // The send runs in a new scope, so the caller returns at once. Each call queues one more
        // full download, and repeated calls are not merged.
        CoroutineScope(Dispatchers.IO + Job()).launch{
            actor.send(DownloadObjectDatabase())
        }
    }

    /**
     * Download object database from a given (zipped) file url.
     */
    suspend fun downloadObjectDbFile():Boolean{
        return withContext(Dispatchers.IO){
            // Both versions are set to 0 before the download starts, so they stay reset even if
            // the download fails.
            rtc.setInt("objectMetaDataVersion", 0)
            rtc.setInt("rtc-dataSyncVersion", 0)
            val oldZippedFile: File = File(
                "${applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}$INITIAL_DB_FILE_LOCATION$INITIAL_DB_ZIP_FILE_NAME"
            )
            // Any earlier zip is removed so the new download is written to a fresh file at the
            // same path.
            if (oldZippedFile.exists()) oldZippedFile.delete()

            val fileDownloader = FileDownloader(applicationContext)

            val downloadID: Long = fileDownloader.getFile("https://collector.vendor.example/MobileApi/" + S_URL_INITIAL_DB + "key=" + Auth(applicationContext).getSesKey(),
                    Environment.DIRECTORY_DOWNLOADS,
                    INITIAL_DB_FILE_LOCATION,
                    INITIAL_DB_ZIP_FILE_NAME)
            // A download id of 0 means the request was not queued. The listener then gets false,
            // the same value as for a non-404 failure.
            if (downloadID == 0L) {
                LogUtility.w(TAG, "Object database could not be downloaded")
                withContext(Dispatchers.Main) {
                    listener?.objectDatabaseDownloadingFinished(false)
                }
                return@withContext false
            }
            LogUtility.d(TAG, "downloadInitialData >> file_download_id from downloader :$downloadID")
            //Show progress and wait until download is finished
            var progress: Int = fileDownloader.getProgress(downloadID)
            // Polling stops when progress reaches 100, equals -1, or the status reads 0, with a
            // 400 ms blocking sleep between checks. For example, progress 30 leads to a sleep and
            // a status check, then progress 100 ends the loop.
            while (progress < 100) {
                LogUtility.d(
                        TAG,
                        "downloadObjectDbFile >> getProgress: $progress"
                )
                if (progress == -1) { //no download in progress
                    break
                }
                SystemClock.sleep(400)
                if (fileDownloader.getStatus(downloadID) == 0)
                    break

                progress = fileDownloader.getProgress(downloadID)
            }

            //Unpack zipped odb file:
            if (fileDownloader.getStatus(downloadID) == DownloadManager.STATUS_SUCCESSFUL) {
                LogUtility.d(TAG, "downloadObjectDbFile >> ODB init file downloaded.")
                // The open instance is closed before its folder is emptied and refilled.
                ObjectDatabase.closeDb() //close readable db instance

                val dbFolder = "${applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}$INITIAL_DB_FILE_LOCATION"
                val oldDbFolder = File(dbFolder)
                // Clearing the folder first keeps files that the new zip lacks from surviving
                // beside the extracted ones.
                if (oldDbFolder.exists()) FileUtility.deleteAllFiles(oldDbFolder)
                FileUtility.unzipAll("${applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}$INITIAL_DB_FILE_LOCATION$INITIAL_DB_ZIP_FILE_NAME",
                        dbFolder
                )

                withContext(Dispatchers.Main) {
                    // Success also passes false here, so only the Boolean return tells success
                    // apart from a non-404 failure.
                    listener?.objectDatabaseDownloadingFinished(false)
                }
                return@withContext true
            } else {
                val reason = fileDownloader.getReason(downloadID)
                LogUtility.w(
                        TAG,
                        "Object database could not be downloaded. Failed reason: $reason"
                )
                withContext(Dispatchers.Main) {
                    // The argument is true only when the failure reason equals 404.
                    listener?.objectDatabaseDownloadingFinished(reason == 404)
                }
                return@withContext false
            }
        }
    }

    /**
     * Sets application's object database download listener.
     */
    fun setListener(listener: ObjectDatabaseDownloadListener){
        this.listener = listener
    }

    fun removeListener(){
        listener = null
    }

    /**
     * Defines application's object database download listener.
     */
    interface ObjectDatabaseDownloadListener {
        /**
         * failedWith404 is true only for a failed download whose reason is 404.
         */
        fun objectDatabaseDownloadingFinished(failedWith404: Boolean)
    }
}

/*
 * Keeps the locally stored metadata tables in step with a sync server. A check request goes to a
 * single actor, which asks the server whether an update exists and downloads an update zip through
 * FileDownloader, reporting progress as it goes. It then compares the app's version with the
 * server's and, if the download reached a successful status, applies the table data in the zip.
 * Requests run one after another because the actor takes one message at a time. The stored
 * MetaVersion decides whether a non-forced check may skip the download; it is set to the file's
 * Version on success or -1 on failure, and results go to one optional listener on the main thread
 * as a type code plus a value.
 */
package no.qualebex.collectorpro.domain.datasync.systemsync

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.SystemClock
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.UpdateExecuter
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.FileDownloader
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.sync.SyncService
import no.qualebex.collectorpro.ui.ForceUpdateActivity
import org.json.JSONException
import org.json.JSONObject

/**
 * One shared instance holds the listener, the current download id and the table count, so every
 * check in the app reads and changes the same state.
 */
@Singleton
class SystemSync @Inject constructor(
        @ApplicationContext private val applicationContext: Context,
        internal val syncService: SyncService
) {

    /**
     * Holds at most one listener; setListener replaces it, and after removeListener notifications
     * are dropped.
     */
    private var listener: SystemSyncListener? = null
    /**
     * Index-based count of entries processed in the last update, -1 after a failed update and null
     * before any update; sent as the value of the final type 5 notification.
     */
    internal var tablesUpdatedCount: Int? = null

    /**
     * With the default actor capacity a send suspends until the actor is ready to take the
     * message.
     */
    private val actor: SendChannel<CheckSystem>

    init {
        // Messages are handled strictly in order, so a check queued during a running check starts
        // only after that check returns.
        actor = CoroutineScope(Dispatchers.IO).actor {
            for (msg in channel) {
                checkAndDownloadMetaData(msg.forceDataSync)
            }
        }
    }

    /**
     * Zero means no download was started, which both cancelDownload and the sync check test.
     */
    private var fileDownloadId: Long = 0 /* download id returned from the Download Manager */
    /**
     * A new instance is made on every check, so cancelDownload acts on the latest check's
     * downloader.
     */
    private var fileDownloader: FileDownloader? = null

    internal val auth = Auth(applicationContext)
    /**
     * Stores MetaVersion, the version of the metadata last applied.
     */
    private val runtimeConfig = RunTimeConfig(applicationContext, RunTimeConfig.CONFIG_TYPE_RUNTIME)

    companion object {
        private const val TAG = "SystemSync"
        /* zip file name and location to save the file */
        private const val UPDATE_FILE_LOCATION = "/update/"
        // The zip is looked for under this subfolder of the app's external Downloads folder and
        // renamed to _done.zip once read.
        private const val UPDATE_FILE_NAME = "update.zip"
    }

    /* checks for updates to metadata in server and downloads if update available */
    fun checkSystem(forceDataSync :Boolean){
        // The send runs in its own coroutine so the caller returns at once, even when the actor is
        // busy and the send has to wait.
        CoroutineScope(Job() + Dispatchers.IO).launch {
            val checkSystemMessage = CheckSystem(forceDataSync)
            actor.send(checkSystemMessage)
        }
    }

    fun hasInitSetup(): Boolean {
        // True only when a version of 1 or more is stored; the unset default and the failure value
        // are both -1, which gives false.
        return getMetaVersionRuntimeConfig() > 0
    }

    /* method to cancel the download in progress if any. */
    fun cancelDownload(): Int {
        var result = 0

        // Returns 0 when no downloader exists or no download was started; otherwise it passes on
        // FileDownloader's result.
        if (fileDownloader != null && fileDownloadId != 0L) {
            result = fileDownloader!!.cancelDownload(fileDownloadId)
        }

        return result
    }


    private suspend fun checkAndDownloadMetaData(forceDataSync:Boolean) {
        /* initialize file downloader */
        withContext(Dispatchers.IO) {
            fileDownloader = FileDownloader(applicationContext)
            var updateTables = true

            /* check version of client and server meta data and decides if update is needed */
            val needDownload = if (forceDataSync) {
                true
            } else {
                // Outside a forced check, the download is skipped only when the server reports no
                // update and a version of at least 1 is stored. With no update and a stored 5
                // there is no download; with no update and a stored -1 the download still runs.
                val needUpdate = checkUpdatesFromServer()
                if (!needUpdate && getMetaVersionRuntimeConfig() >= 1) {
                    false
                } else {
                    true
                }
            }

            // When a download is needed but the user is not logged in, control falls to the else
            // branch below.
            if (needDownload && auth.isLoggedIn()) {
                // A forced check adds version=-1 and uses getSystemUpdateFileForced, while the
                // normal path uses getFile with the Downloads directory. Both pass the same
                // subfolder and file name.
                fileDownloadId = if (forceDataSync) {
                    fileDownloader!!.getSystemUpdateFileForced(
                        "https://sync.example/MobileApi/sync/download?key=" + auth.sesKey + "&version=-1",
                            UPDATE_FILE_LOCATION,
                            UPDATE_FILE_NAME
                    )
                } else {
                    fileDownloader!!.getFile(
                        "https://sync.example/MobileApi/sync/download?key=" + auth.sesKey,
                        Environment.DIRECTORY_DOWNLOADS,
                            UPDATE_FILE_LOCATION,
                            UPDATE_FILE_NAME
                    )
                }
                // A zero id means nothing started; the check reports failure (type 5, -1) and
                // returns without the version check or table update.
                if (fileDownloadId != 0L) {
                    LogUtility.i(TAG, "checkAndDownloadMetaData >> file_download_id from downloader :$fileDownloadId")
                    var progress = fileDownloader!!.getProgress(fileDownloadId)
                    // Polling happens only when the first reading is below 100, and every reading
                    // sent from here goes to the listener as type 3.
                    if (progress < 100) {
                        LogUtility.i(TAG, "checkAndDownloadMetaData >> progress: $progress")
                        withContext(Dispatchers.Main) {
                            notifyListener(3, progress)
                        }

                        // Polls every 100 ms and ends when progress reads -1, getStatus returns 0,
                        // or progress reaches 100 or more. A reading of 100 is not sent as type 3.
                        while (progress != -1) {
                            SystemClock.sleep(100)

                            if (fileDownloader!!.getStatus(fileDownloadId) == 0) {
                                break
                            }

                            progress = fileDownloader!!.getProgress(fileDownloadId)

                            if (progress >= 100) {
                                break
                            }
                            LogUtility.i(TAG, "checkAndDownloadMetaData >> progress: $progress")
                            withContext(Dispatchers.Main) {
                                notifyListener(3, progress)
                            }
                        }
                    }

                    // Success is judged by the DownloadManager status, not by progress. At 100
                    // percent with a lagging status, the check gets 20 more tries 500 ms apart, 10
                    // seconds in all.
                    if (fileDownloader!!.getStatus(fileDownloadId) ==
                            DownloadManager.STATUS_SUCCESSFUL) {
                        LogUtility.i(TAG, "System update download status successful")
                    } else if (progress == 100) {
                        LogUtility.w(TAG, "System update downloaded but status not successful. Waiting for maximum 10 seconds.")
                        var reached = false
                        /* Wait maximum 10 seconds to reach successful*/
                        run loop@{
                            (1..20).forEach { _ ->
                                SystemClock.sleep(500)
                                if (fileDownloader!!.getStatus(fileDownloadId) ==
                                        DownloadManager.STATUS_SUCCESSFUL) {
                                    reached = true
                                    LogUtility.i(TAG, "System update download status successful")
                                    return@loop
                                }
                            }
                        }
                        // If the status never turns successful, the tables are left alone and
                        // failure (type 5, -1) is sent, but the version check below still runs.
                        if (!reached) {
                            LogUtility.e(TAG,"System update download did not reach a successful status.")
                            updateTables = false
                            withContext(Dispatchers.Main) {
                                notifyListener(5, -1)
                            }
                        }
                    } else {
                        // Any other outcome is reported as failure, such as polling that ended on
                        // -1 or on status 0.
                        updateTables = false
                        withContext(Dispatchers.Main) {
                            notifyListener(5, -1)
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        notifyListener(5, -1)
                    }
                    return@withContext
                }
            } else {
                // Reached when no download is needed or the user is not logged in; both send type
                // 5 with 1 and skip the table update.
                LogUtility.i(TAG, "checkAndDownloadMetaData >> System is up to date.")
                withContext(Dispatchers.Main) {
                    notifyListener(5, 1)
                }
                updateTables = false
            }
            // Runs on every path except a zero download id, so the app version is checked even
            // when the tables are not updated.
            verifyServerVersion()

            // Set only by a download that reached a successful status.
            if (updateTables) {
                updateTables()
            }
        }
    }

    /* checks for any metadata updates at server */
    private suspend fun checkUpdatesFromServer(): Boolean {
        // A null from performRequest becomes false, meaning no update; the block yields null when
        // the body is missing or validateResponse rejects it.
        return withContext(Dispatchers.IO) {
            RetrofitNetworkManager.performRequest(TAG, Connectivity(applicationContext), false) {
                val response = syncService.checkForUpdates(auth.sesKey)
                val responseData = response.body()
                if (responseData != null && RetrofitNetworkManager.validateResponse(auth, TAG, response.code(), responseData.responseStatus, response.raw())) {
                    return@performRequest responseData.data
                }
                null
            } ?: false /* in case of null return false */
        }
    }

    private suspend fun verifyServerVersion() {
        withContext(Dispatchers.IO){
            RetrofitNetworkManager.performRequest(TAG, Connectivity(applicationContext), false) {
                val response = syncService.getGlobalSettings(auth.sesKey)
                val globalSettingsData = response.body()
                if (globalSettingsData != null && RetrofitNetworkManager.validateResponse(
                                auth, TAG, response.code(),
                                globalSettingsData.responseStatus, response.raw())
                ) {
                    return@performRequest globalSettingsData.data
                }
                null
            }?.also {
                // The activity opens only when the server's latest version is above this build's
                // version code. With latest 12 and minimum 10, client 11 opens it normally, while
                // client 9 also sets the blockApplication action.
                val latestVersion = it.latestVersion.toInt()
                val minimumVersion = it.minimumVersion.toInt()
                if (latestVersion > getClientVersion()) {
                    val intent = Intent(applicationContext, ForceUpdateActivity::class.java)
                    if (minimumVersion > getClientVersion()) {
                        intent.action = "blockApplication"
                    }
                    // Needed because the start comes from the application context, which has no
                    // task of its own.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    applicationContext.startActivity(intent)
                }
            }
        }
    }

    /**
     * Returns 0 when the package info is not found, which makes any positive server version look
     * newer.
     */
    private fun getClientVersion(): Int {
        var clientVersionCode = 0
        try {
            val pinfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
            clientVersionCode = pinfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
        }

        return clientVersionCode
    }

    /* returns whether the sync is completed successfully in server */
    private suspend fun syncCompleted(): Boolean {
        // Yields the server's reply, or false when performRequest gives null; updateTables ignores
        // the result.
        return withContext(Dispatchers.IO) {
            RetrofitNetworkManager.performRequest(TAG, Connectivity(applicationContext), false) {
                val result = syncService.notifySyncCompleted(auth.sesKey)
                val resultData = result.body()
                if (resultData != null && RetrofitNetworkManager.validateResponse(auth, TAG, result.code(), resultData.responseStatus, result.raw())) {
                    return@performRequest resultData.data
                }
                null
            } ?: false /* in case of null or error, return false */
        }
    }

    /* runs in separate thread to read and update metadata */
    private suspend fun updateTables() {
        withContext(Dispatchers.IO) {
            val metaData = readUpdateFile()

            try {
                if (metaData == null) {
                    LogUtility.e(TAG, "updateTables >> Metadata is null")
                    updateFailed()
                } else {
                    // The file must hold a Data array of objects, each with Table and TableData,
                    // plus a top-level Version. A missing key throws JSONException, which fails
                    // the whole update.
                    val updateData = metaData.getJSONArray("Data")
                    val size = updateData.length()
                    for (i in 0 until size) {
                        var tableName = ""
                        val subset = updateData.getJSONObject(i)
                        try {
                            /* skip update for permission tables */
                            if (subset.getString("Table") == "FunctionPermission" || subset.getString("Table") == "StatusTransitionPermission"
                                    || subset.getString("Table") == "DataFieldRestriction") {
                                LogUtility.e(TAG, "runUpdate >> Update skipped for permission tables")
                                // Skipped entries send no progress notification, but they still
                                // advance the index used for later counts.
                                continue
                            }

                            // The Table value names a class in the tables package. That class is
                            // created by reflection with no arguments, must implement
                            // UpdateExecuter.IUpdate, and is run on the TableData string.
                            tableName = "no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables." + subset.getString("Table")

                            /* Instantiate the specific table class */
                            val updateExecuter = UpdateExecuter(
                                    Class.forName(tableName).newInstance() as UpdateExecuter.IUpdate, applicationContext
                            )
                            updateExecuter.executeUpdate(subset.getString("TableData"))
                        } catch (e: ClassNotFoundException) {
                            // An unknown table name is logged and the loop goes on; the entry
                            // still counts as processed.
                            LogUtility.e(TAG, e)
                        }

                        LogUtility.i(TAG, "updateTables >> $tableName")

                        withContext(Dispatchers.Main) {
                            // The count is set on the main thread together with the notification,
                            // and i + 1 includes skipped entries. For 10 entries at i = 2 the
                            // count is 3, and type 4 reports 24.
                            tablesUpdatedCount = i + 1
                            notifyProgressUpdate(size)
                        }
                    }
                    // The version is stored only after the loop finishes, and the next non-forced
                    // check compares against it.
                    setMetaVersionRuntimeConfig(metaData.getInt("Version"))
                }
            } catch (e: NullPointerException) {
                // Each of these errors stops the remaining entries and sets the count and
                // MetaVersion to -1, which forces a download on the next check.
                updateFailed()
                LogUtility.e(TAG, e)
            } catch (e: JSONException) {
                updateFailed()
                LogUtility.e(TAG, e)
            } catch (e: InstantiationException) {
                updateFailed()
                LogUtility.e(TAG, e)
            } catch (e: IllegalAccessException) {
                updateFailed()
                LogUtility.e(TAG, e)
            } catch (e: NoSuchFieldException) {
                updateFailed()
                LogUtility.e(TAG, e)
            }

            // The server is told the sync completed unless the count is -1, as updateFailed leaves
            // it.
            if (tablesUpdatedCount != -1) {
                syncCompleted()
            }
            withContext(Dispatchers.Main) {
                // The final type 5 value is the processed entry count, or -1 on failure.
                notifyListener(5, tablesUpdatedCount)
            }
        }
    }

    /* notify update failed and set metadata version to -1 */
    private fun updateFailed() {
        tablesUpdatedCount = -1
        setMetaVersionRuntimeConfig(-1)
    }

    internal fun notifyProgressUpdate(numOfUpdates: Int) {
        /* If updates occurred then 80 percent of the progress bar will indicate table updates */
        if (tablesUpdatedCount!! > 0) {
            // Table updates fill up to 80 percent of the bar, and integer division rounds down: 7
            // of 9 gives 560 / 9 = 62.
            notifyListener(4, (80 * tablesUpdatedCount!!) / numOfUpdates)
        } else {
            notifyListener(4, 0)
        }
    }

    private fun getMetaVersionRuntimeConfig(): Int {
        LogUtility.i(TAG, "MetaVersion >> File version - " + runtimeConfig.getInt("MetaVersion", -1))
        // Gives -1 when MetaVersion was never stored.
        return runtimeConfig.getInt("MetaVersion", -1)
    }

    private fun setMetaVersionRuntimeConfig(version: Int) {
        runtimeConfig.setInt("MetaVersion", version)
    }

    /* read metadata update file and return the metadata as json object*/
    private fun readUpdateFile(): JSONObject? {
        try {
            // Path is update/update.zip under the app's external Downloads folder.
            val zip = File(applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    .toString() + UPDATE_FILE_LOCATION + UPDATE_FILE_NAME)
            if (!zip.exists()) {
                LogUtility.e(TAG, "readUpdateFile >> Update file does not exist.")
                return null
            }
            val doneZip = File(applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    .toString() + UPDATE_FILE_LOCATION + "_done.zip")
            val fileInputStream = FileInputStream(zip)
            val zipInputStream = ZipInputStream(fileInputStream)
            var zipEntry: ZipEntry?
            try {
            // Only the first entry that reads without error is used. Its whole content is buffered
            // in memory, decoded as UTF-8 and parsed as JSON, and a zip with no entries gives
            // null.
            while (zipInputStream.nextEntry.also { zipEntry = it } != null) {
                LogUtility.i(TAG, "readUpdateFile >> Unzipping ${zipEntry?.name}, Size : ${zipEntry?.size}")
                val buffer = ByteArray(1024)
                val result = ByteArrayOutputStream()
                var count: Int
                try {
                    while (zipInputStream.read(buffer).also { count = it } != -1) {
                        result.write(buffer, 0, count)
                    }
                    val inputStreamToString = result.toString("UTF-8")
                    // Both streams are closed before the rename; the finally block closes the zip
                    // stream again.
                    fileInputStream.close()
                    zipInputStream.close()
                    //rename done
                    if (doneZip.exists()) {
                        doneZip.delete()
                    }
                    // Renaming to _done.zip, after deleting any earlier one, keeps a later check
                    // from rereading the file. The rename comes before parsing, so a JSON error
                    // still leaves the file renamed.
                    zip.renameTo(doneZip)
                    return JSONObject(inputStreamToString)
                } catch (e: IOException) {
                    // A read error on one entry is logged and the next entry is tried.
                    LogUtility.e(TAG, e)
                }
            }
            return null
            } finally {
                zipInputStream.close()
            }
        } catch (e: IOException) {
            LogUtility.e(TAG, e)
        } catch (e: JSONException) {
            LogUtility.e(TAG, e)
        }
        return null
    }

    fun setListener(listener: SystemSyncListener) {
        this.listener = listener
    }

    fun removeListener() {
        listener = null
    }

    /**
     * The sync code calls this on the main thread; it does nothing without a listener.
     */
    internal fun notifyListener(type: Int?, progress: Int?) {
        if (listener != null)
            listener!!.systemSyncUpdated(type, progress)
    }

    /**
     * The first argument is the type code and the second its value: a percent for types 3 and 4,
     * and for type 5 either -1, 1 or the processed entry count.
     */
    interface SystemSyncListener {
        fun systemSyncUpdated(type: Int?, numberOfTablesUpdated: Int?)
    }

}

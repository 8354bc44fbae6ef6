/*
 * A started Android service that asks the server for a road database download link for a county
 * selection and hands the file to the downloader, plus companion helpers that migrate old road
 * database state and restart missing downloads. Callers go through startRoadDbDownloaderService,
 * which puts the selection in the intent; onStartCommand checks the login, stores the selection,
 * cancels any previous download and marks the status as downloading; then requestCounties runs in
 * a coroutine. Progress is kept in persistent RunTimeConfig keys ("countyList", "dbDownloadId",
 * "roadMapDbV2Ready"), and every status change is announced by a local broadcast that carries no
 * data.
 */
package no.qualebex.collectorpro.domain.datasync.nvdb

import android.app.Activity
import android.app.AlertDialog
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.roaddb.SqliteRoadDatabase
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.FileDownloader
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.roaddb.CountiesDownloadDataDto
import no.qualebex.collectorpro.domain.network.retrofit.roaddb.RoadDbService
import no.qualebex.collectorpro.domain.utilities.RoadDbUtility

@AndroidEntryPoint(Service::class)
class RoadDbDownloaderService : Hilt_RoadDbDownloaderService() {
    /**
     * Assigned at the start of every onStartCommand, before the coroutine that uses it in
     * requestCounties is launched, so that coroutine never sees it uninitialized.
     */
    private lateinit var rtc: RunTimeConfig

    @Inject
    lateinit var roadDbService: RoadDbService
    /**
     * Cached across start commands; null means the login has not yet been confirmed.
     * requestCounties reads it with !!, which holds because onStartCommand returns before
     * launching any work while it is null.
     */
    var user: Auth? = null
    /**
     * Parent of every coroutine launched by this service, including one waiting in the 30 second
     * retry delay; cancelling it in onDestroy stops all of them.
     */
    private val serviceJob = Job()

    override fun onDestroy() {
        serviceJob.cancel()
        super.onDestroy()
    }

    /**
     * Binding is not supported, so the service only runs through startService.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogUtility.i(TAG, "onStartCommand")
        val context = this
        rtc = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_PERSIST)

        // Auth is kept once the user is found logged in. If the user is not logged in, the service
        // returns START_NOT_STICKY without touching the stored state.
        if (user == null) {
            user = Auth(context)
            if (!user!!.isLoggedIn) {
                user = null
                return Service.START_NOT_STICKY
            }
        }

        var countySelection: String? = null

        // A null intent arrives when the system restarts this sticky service after killing it; in
        // that case no new download is launched and the stored state is left as it was.
        if (intent != null) {
            val args = intent.extras
            // The extras are expected to come from startRoadDbDownloaderService under the
            // "counties" key; a missing bundle throws here.
            countySelection = args!!.getString("counties")
            rtc.setString("countyList", countySelection)

            val fileDownloader = FileDownloader(context)
            // The default of -1 means no earlier download is recorded, so only a positive stored
            // id is cancelled, stopping an older download before a new one starts.
            val dbDownloadId = rtc.getLong("dbDownloadId", -1)
            if (dbDownloadId > 0)
                fileDownloader.cancelDownload(dbDownloadId)

            // Set before any network work so that reDownloadNvdbWhenDeleted sees a download in
            // progress and does not start another.
            rtc.setInt("roadMapDbV2Ready", RoadDbUtility.DOWNLOADING_ROAD_DB) //Download initialized
            sendNvdbDownloadStatusChangedBroadcast()

            // Each start launches under the service job, which is cancelled when the service is
            // destroyed.
            CoroutineScope(Dispatchers.IO + serviceJob).launch {
                requestCounties(fileDownloader, countySelection)
            }
            LogUtility.i(TAG,"onStartCommand() >> New download started..")
        }
        LogUtility.i(TAG,"onStartCommand() >> RoadDbDownloader Service Starting Id :$startId")
        return Service.START_STICKY
    }

    /**
     * Has three outcomes: a null result (no body, or rejected by validateResponse) sets the error
     * status and broadcasts; a result whose status is false retries after 30 seconds; a true
     * status deletes the old files and queues the file download.
     */
    private suspend fun requestCounties(fileDownloader: FileDownloader, countySelection: String?) = withContext(Dispatchers.IO){
        val dlDto = RetrofitNetworkManager.performRequest(TAG, Connectivity(this@RoadDbDownloaderService), false) {
            var result: CountiesDownloadDataDto? = null

            val response = roadDbService.getRoadMapDatabaseDownloadUrl(user!!.sesKey, countySelection)
            val body = response.body()
            if (body != null) {
                val statusCode = response.code()
                val responseStatus = body.responseStatus
                val rawResponse = response.raw()

                // The body's data is used only when validateResponse accepts the status code,
                // response status and raw response for this user; otherwise the lambda returns
                // null.
                if (RetrofitNetworkManager.validateResponse(user!!, TAG, statusCode, responseStatus, rawResponse))
                    result = body.data
            }
            return@performRequest result
        }

        if (dlDto != null) {
            if (dlDto.status) {
                LogUtility.i(TAG, "Download url : https://api.roadmap.example/MobileApi/" + dlDto.downloadUrl )

                val originalDbName = SqliteRoadDatabase.getDbFileName(this@RoadDbDownloaderService)

                // The existing database is removed before the new one is requested, so it stays
                // gone even if the download later fails.
                val dbFile = File(originalDbName)
                if (dbFile.exists()) {
                    LogUtility.i(TAG, "DB file already exist: ${dbFile.absolutePath}, deleting...")
                    dbFile.delete()
                } else
                    LogUtility.i(TAG, "DB file does not already exist: ${dbFile.absolutePath}")

                val originalTempDbName = SqliteRoadDatabase.getDbTempFileName(this@RoadDbDownloaderService)

                // Any leftover temp database is also removed before the new download begins.
                val tempDbFile = File(originalTempDbName)
                if (tempDbFile.exists()) {
                    LogUtility.i(TAG, "DB temp file already exist: ${tempDbFile.absolutePath}, deleting...")
                    tempDbFile.delete()
                } else
                    LogUtility.i(TAG, "DB temp file does not already exist: ${tempDbFile.absolutePath}")

                // The server-relative downloadUrl is appended to the same base used in the log
                // line above, with the session key added as a query parameter; the file goes into
                // DB_LOCATION under the public Documents directory.
                val downloadFileId = fileDownloader.getFile("https://api.roadmap.example/MobileApi/" + dlDto.downloadUrl + "&key=" + user!!.sesKey,
                        Environment.DIRECTORY_DOCUMENTS, DB_LOCATION, "roaddb_temp.sqlite")

                // An id of 0 is treated as failure. A non-zero id is stored so the next start can
                // cancel it. On success no broadcast is sent here, and the status stays at
                // downloading.
                if(downloadFileId!=0L)
                    rtc.setLong("dbDownloadId", downloadFileId)
                else {
                    RoadDbUtility.setRoadDbDownloadError(this@RoadDbDownloaderService, TAG)
                    sendNvdbDownloadStatusChangedBroadcast()
                }
            } else
                retryRequestCounties(fileDownloader, countySelection)
        } else {
            LogUtility.e(TAG, "Counties download response returned null")
            RoadDbUtility.setRoadDbDownloadError(this@RoadDbDownloaderService, TAG)
            sendNvdbDownloadStatusChangedBroadcast()
        }
    }

    /**
     * Each retry waits 30000 ms and then runs the whole request again. Retries continue until the
     * server reports status true, the response is null, or serviceJob is cancelled.
     */
    private suspend fun retryRequestCounties(fileDownloader: FileDownloader, countySelection: String?) {
        delay(30000L)
        LogUtility.i(TAG, "Posted Delay...")
        requestCounties(fileDownloader, countySelection)
    }

    /**
     * The broadcast carries only the action, so receivers must read the status stored in
     * "roadMapDbV2Ready". LocalBroadcastManager delivers it only inside this app's process.
     */
    private fun sendNvdbDownloadStatusChangedBroadcast() {
        val broadcastIntent = Intent()
        broadcastIntent.action = ACTION_NVDB_DOWNLOAD_STATUS_CHANGED
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(broadcastIntent)
    }

    companion object {
        private const val TAG = "RoadDbDownloaderService"

        /**
         * Public so that receivers can register for the status broadcast sent by
         * sendNvdbDownloadStatusChangedBroadcast.
         */
        const val ACTION_NVDB_DOWNLOAD_STATUS_CHANGED = "com.qualebex.intent.action.NVDB_DOWNLOAD_STATUS_CHANGED"

        /**
         * Subfolder passed to FileDownloader.getFile together with the temp file name.
         */
        private const val DB_LOCATION = "/fzAppRoadDb/"

        @JvmStatic
        fun startRoadDbDownloaderService(context: Context, selection: String) {
            val intentService = Intent(context, RoadDbDownloaderService::class.java)
            val bundle = Bundle()
            bundle.putString("counties", selection)
            intentService.putExtras(bundle)
            context.startService(intentService)
        }

        /**
         * @return true if we are either updating from an existing app using old nvdb, or this is a fresh install.
         */
        fun isUpdatingFromAppUsingOldNvdbOrIsFreshInstall(context: Context): Boolean {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // The flag defaults to false, so a missing key (a fresh install or an old app version)
            // returns true.
            return !sharedPreferences.getBoolean("lastVersionIsMinimum430", false)
        }

        /**
         * Runs its migration only once: the flag is written with commit() before any cleanup, so
         * an exception later in the try block does not cause the migration to run again.
         */
        fun updateAppFromUsingOldNvdb(context: Context) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            if (isUpdatingFromAppUsingOldNvdbOrIsFreshInstall(context)) {
                sharedPreferences.edit().putBoolean("lastVersionIsMinimum430", true).commit()

                try {
                    //If old nvdb file exist, delete it.
                    val originalDbName = SqliteRoadDatabase.getDbFileName(context)
                    val dbFile = File(originalDbName)
                    val foundDb = dbFile.exists()
                    if (foundDb) {
                        LogUtility.i(TAG, "Found existing old nvdb, deleting...")
                        dbFile.delete()
                    }

                    //If old nvdb backup file exist, delete it.
                    val originalBackupDbName = SqliteRoadDatabase.getBackupDbFileName(context)
                    val backupDbFile = File(originalBackupDbName)
                    val foundBackupDb = backupDbFile.exists()
                    if (foundBackupDb) {
                        LogUtility.i(TAG, "Found existing old nvdb backup, deleting...")
                        backupDbFile.delete()
                    }

                    //Read old county selection.
                    val rtc = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_PERSIST)
                    // The default empty string stands for "no counties selected" and skips both
                    // the conversion and the forced download.
                    val oldNvdbCountyNumberSelection = rtc.getString("countyList", "")!!

                    //Nvdb has some county selected, are we forcing download?
                    if (oldNvdbCountyNumberSelection.isNotEmpty()) {
                        //Selected counties exist, convert and save to shared preferences
                        val oldCounties = oldNvdbCountyNumberSelection.split(",")
                        // For example, if the stored list is "a,b" and both old numbers convert to
                        // the same new number n, map gives [n, n] and distinct().joinToString
                        // gives "n". A non-numeric entry throws NumberFormatException, which is
                        // caught below, leaving the old list unconverted.
                        val newCountyNumberSelection = oldCounties.map {
                            RoadDbUtility.convertOldCountyNumberToNew(Integer.parseInt(it))
                        }
                        val newNvdbCountyNumberSelection = newCountyNumberSelection.distinct().joinToString(",")
                        rtc.setString("countyList", newNvdbCountyNumberSelection)

                        val roadDbEnabled = sharedPreferences.getBoolean("pref_roadmaponoff", false)
                        if (roadDbEnabled) {
                            //Force new nvdb download.
                            if (foundDb) {
                                LogUtility.i(TAG, "Starting road db downloader...")
                                downloadNVDBWithDialog(context, newNvdbCountyNumberSelection)
                            } else
                                LogUtility.i(TAG, "Road db preference is on, but found no existing file. Not downloading the new nvdb.")
                        }
                    } else
                        LogUtility.i(TAG, "County selection is empty. Not downloading the new nvdb.")
                } catch (exception: Exception) {
                    LogUtility.e(TAG, exception)
                }
            }
        }

        /**
         * Restarts a download when the road database is enabled and counties are selected but the
         * file is missing. This check is skipped while the stored status shows a download in
         * progress.
         */
        fun reDownloadNvdbWhenDeleted(context: Context) {
            val rtc = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_PERSIST)

            val nvdbCountyNumberSelection = rtc.getString("countyList", "")
            val roadMapDbReadyStatus = rtc.getInt("roadMapDbV2Ready", 0)
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val roadDbEnabled = sharedPreferences.getBoolean("pref_roadmaponoff", false)
            val dbFile = File(SqliteRoadDatabase.getDbFileName(context))
            val foundDb = dbFile.exists()
            val roadDBDownloadRequested = roadMapDbReadyStatus == RoadDbUtility.DOWNLOADING_ROAD_DB

            if (!roadDBDownloadRequested) {
                // The empty-string default makes the !! hold; an empty selection never triggers a
                // download.
                if (nvdbCountyNumberSelection!!.isNotEmpty() && roadDbEnabled && !foundDb) {
                    val exception = RuntimeException("Nvdb missing but setting is on and counties is not empty.")
                    // The missing file is reported to Crashlytics as a non-fatal exception before
                    // the download is restarted.
                    FirebaseCrashlytics.getInstance().recordException(exception)
                    LogUtility.e(TAG, "NVDB is missing, re-downloading...")
                    downloadNVDBWithDialog(context, nvdbCountyNumberSelection)
                }
            }
        }

        /**
         * Starts the service only on a connection that Connectivity reports as connected and fast;
         * otherwise nothing is downloaded. Either way a dialog is shown only when the context is
         * an Activity, because AlertDialog needs an activity window; other contexts only log a
         * warning.
         */
        private fun downloadNVDBWithDialog(context: Context, countySelection: String) {
            val con = Connectivity(context)

            if (con.isConnectedAndFast()) {
                startRoadDbDownloaderService(context, countySelection)

                if (context is Activity) {
                    AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.roadmap_v2_forced_update_title))
                            .setMessage(context.getString(R.string.roadmap_v2_forced_update_message))
                            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                            .show()
                } else
                    LogUtility.w(TAG, "Context is not an activity, not showing nvdb forced update dialog.")
            } else {
                if (context is Activity) {
                    AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.tried_to_update_nvdb_no_internet_title))
                            .setMessage(context.getString(R.string.tried_to_update_nvdb_no_internet_message))
                            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                            .show()
                } else
                    LogUtility.w(TAG, "Context is not an activity, not showing nvdb no internet dialog.")
            }
        }
    }
}

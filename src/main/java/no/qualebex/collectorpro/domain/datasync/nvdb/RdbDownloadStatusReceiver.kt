/*
 * Handles DownloadManager broadcasts for the road database download and ignores any download whose
 * ID differs from the "dbDownloadId" stored in the persistent RunTimeConfig. On a successful
 * status, the downloaded temp file replaces the database file, and a ready flag and a timestamp
 * are recorded. A failed status, a missing temp file or a failed rename is instead reported
 * through RoadDbUtility.setRoadDbDownloadError. In every handled case, listeners then get a local
 * status-changed broadcast and RoadDbDownloaderService is stopped.
 */
package no.qualebex.collectorpro.domain.datasync.nvdb

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.roaddb.SqliteRoadDatabase
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.FileDownloader
import no.qualebex.collectorpro.domain.utilities.RoadDbUtility
import no.qualebex.collectorpro.Config

class RdbDownloadStatusReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "RdbDownloadStatusReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        LogUtility.i(TAG, "onReceive")
        val rtc = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_PERSIST)
        val dbDownloadId = rtc.getLong("dbDownloadId", -1)
        val downloadId =
            intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        // The stored ID ties this receiver to the one download started for the database, because
        // DownloadManager reports completion for all downloads.
        if (dbDownloadId == downloadId) {
            val downloader = FileDownloader(context)
            val downloadStatus = downloader.getStatus(downloadId)
            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                LogUtility.i(
                    TAG,
                    "Download has successfully been completed for id: $downloadId"
                )
                val tempFile =
                    File(SqliteRoadDatabase.getDbTempFileName(context))
                if (tempFile.exists()) {
                    val targetFile = File(SqliteRoadDatabase.getDbFileName(context))
                    // The old database is removed first so the temp file can take its name; if the
                    // rename then fails, an error is recorded.
                    if (targetFile.exists()) targetFile.delete()
                    if (tempFile.renameTo(File(SqliteRoadDatabase.getDbFileName(context)))) {
                    rtc.setInt("roadMapDbV2Ready", RoadDbUtility.DOWNLOADED_ROAD_DB)
                    // The timestamp marks when this broadcast was handled. It uses the default
                    // locale and time zone, because SimpleDateFormat is built without either.
                    rtc.setString(
                        "roadMapDbV2DownloadedTime",
                        SimpleDateFormat(Config.DATETIME_FORMAT_ISO)
                            .format(Date())
                    )
                    } else {
                        LogUtility.e(TAG, "Database file could not be moved to its target name.")
                        RoadDbUtility.setRoadDbDownloadError(context, TAG)
                    }
                } else {
                    LogUtility.e(
                        TAG,
                        "Database file does not exist even with DownloadManager status successful."
                    )
                    RoadDbUtility.setRoadDbDownloadError(context, TAG)
                }
            } else {
                // The log includes DownloadManager's status and reason codes, taken from
                // FileDownloader for the same ID.
                LogUtility.e(
                    TAG,
                    "Download failed for id: " + downloadId + " with status: " +
                            downloadStatus +
                            " and reason: " +
                            downloader.getReason(downloadId)
                )
                RoadDbUtility.setRoadDbDownloadError(context, TAG)
            }
            // This runs after both success and failure, so listeners always refresh and the
            // downloader service is stopped whatever the outcome.
            sendNvdbDownloadStatusChangedBroadcast(context)
            context.stopService(Intent(context, RoadDbDownloaderService::class.java))
        }
    }

    private fun sendNvdbDownloadStatusChangedBroadcast(context: Context) {
        val bm = LocalBroadcastManager.getInstance(
            context.applicationContext
        )
        // The intent carries only the action and the default category, so receivers learn only
        // that the status changed and must read the stored flags themselves.
        val intent = Intent()
        intent.action = RoadDbDownloaderService.ACTION_NVDB_DOWNLOAD_STATUS_CHANGED
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        bm.sendBroadcast(intent)
    }
}

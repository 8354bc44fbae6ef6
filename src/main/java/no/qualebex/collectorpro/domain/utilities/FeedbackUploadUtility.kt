/*
 * Collects diagnostics into a log text file in the app's external documents directory and uploads
 * it, with the session key and a user comment, to a feedback endpoint. uploadFeedback appends, in
 * order, queue table dumps, recursive file listings with free space for the downloads, documents
 * and pictures directories and the road DB folder, then phone, user and road map details, each
 * line through appendLog, and only then posts the file through NetworkManager. uploadOldFeedback
 * posts a separate log_old.txt without adding anything. Both run on Dispatchers.IO and report
 * success as a Boolean.
 */
package no.qualebex.collectorpro.domain.utilities

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.telephony.TelephonyManager

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.QueueDao
import no.qualebex.collectorpro.domain.model.roaddb.SqliteRoadDatabase
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.network.urlconnection.NetworkManager
import no.qualebex.collectorpro.domain.network.urlconnection.Response
import no.qualebex.collectorpro.domain.roadlocation.FetchRoadLocation

import org.json.JSONException
import org.json.JSONObject

object FeedbackUploadUtility {

    private const val TAG = "FeedbackHelper"

    /**
     * Returns true only when the upload response reports success; a malformed URL or a
     * JSONException yields false, while other exceptions from the network call reach the caller.
     * The diagnostics are appended before any upload attempt.
     */
    @JvmStatic
    suspend fun uploadFeedback(ctx: Context, comment: String): Boolean = withContext(Dispatchers.IO) {
        var res = false
        // This same file is later listed under the documents section, so that listing shows its
        // size part-way through writing.
        val logFile = File("${ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/log.txt")
        var url: URL? = null
        try {
            url = URL("https://feedback.example/MobileApi/misc/SaveFeedback")
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }

        val myDb = DatabaseHelper.getInstance(ctx).myWritableDatabase
        val auth = Auth(ctx)

        // Sections are appended after whatever the file already holds, so the first header marks
        // where the earlier content ends; repeated calls keep growing the same file.
        appendLog(logFile, "=========================== Log End ===============================")
        appendLog(logFile, "*******************************************************************")
        appendLog(logFile, "=========================== Data base Details =====================")
        appendLog(logFile, "*******************************************************************")
        appendLog(logFile, "=========================== Queue Table (Not uploaded) ============")
        // The boolean picks which queue rows are printed; by the headers, false means not yet
        // uploaded and true means uploaded.
        appendLog(logFile, QueueDao.printQueTable(myDb!!, false))
        appendLog(logFile, "*******************************************************************")
        appendLog(logFile, "=========================== Queue Table (Uploaded) ================")
        appendLog(logFile, QueueDao.printQueTable(myDb, true))
        appendLog(logFile, "=========================== Queue Table End =======================")
        appendLog(logFile, "*******************************************************************")
        appendLog(logFile, "=========================== File Structure ========================")
        appendLog(logFile, "=========================== Downloads =============================")
        listAllFiles(logFile, ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
        // Space is reported in whole megabytes by integer division: 5,368,709,120 bytes gives
        // 5120, and 1,572,864 bytes gives 1.
        appendLog(
            logFile,
            "Usable space for downloads directory: ${ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.usableSpace / 1024 / 1024} Mb"
        )
        appendLog(logFile, "=========================== Documents =============================")
        listAllFiles(logFile, ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS))
        appendLog(
            logFile,
            "Usable space for documents directory: ${ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.usableSpace / 1024 / 1024} Mb"
        )
        appendLog(logFile, "=========================== Pictures ==============================")
        listAllFiles(logFile, ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        appendLog(
            logFile,
            "Usable space for pictures directory: ${ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.usableSpace / 1024 / 1024} Mb"
        )
        appendLog(logFile, "=========================== Road DB Structure  ====================")
        // The road DB folder sits inside the documents directory, so its entries also appear in
        // the documents listing above.
        listAllFiles(logFile, File("${ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/fzAppRoadDb/"))
        appendLog(logFile, "=========================== File Structure End ====================")
        appendLog(logFile, "*******************************************************************")
        appendLog(logFile, "=========================== Phone Details =========================")
        printPhoneDetails(logFile, ctx)
        appendLog(logFile, "=========================== Phone Details End =====================")
        appendLog(logFile, "*******************************************************************")
        appendLog(logFile, "=========================== User Details ==========================")
        printUserDetails(logFile, auth)
        appendLog(logFile, "=========================== User Details End ======================")
        appendLog(logFile, "*******************************************************************")
        appendLog(logFile, "=========================== Road DB Settings  =====================")
        printRoadMapDetails(logFile, ctx)
        appendLog(logFile, "*******************************************************************")

        // If the URL could not be built, the collected file stays on disk and the method returns
        // false without sending.
        if (url != null) {
            try {
                val requestBody = JSONObject()
                // The request body carries the session key and the comment alongside the file.
                requestBody.put("Key", auth.sesKey)
                requestBody.put("Comment", comment)
                // Only isSuccess on the response decides the result.
                val response = NetworkManager(ctx).uploadFile(logFile, requestBody, url) as Response<Boolean>
                if (response.isSuccess()) {

                    res = true
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        res
    }

    /**
     * Each call opens the file, writes one line and closes it, so every line is on disk before the
     * next call and a failed write loses only that line; IO errors are logged, not thrown.
     */
    private fun appendLog(logFile: File, text: String) {
        //BufferedWriter for performance, true to set append to file flag
        if (!logFile.exists()) {
            try {
                logFile.createNewFile()
            } catch (e: IOException) {
                LogUtility.e(TAG, e)
            }
        }
        try {
            BufferedWriter(FileWriter(logFile, true)).use { buf ->
                buf.append(text)
                buf.newLine()
            }
        } catch (e: IOException) {
            LogUtility.e(TAG, e)
        }
    }

    /**
     * Walks the tree depth-first and writes each child before its parent directory, one "-path --
     * length" line per entry. A null folder or an error in a subtree is logged and skips only that
     * entry, since each recursive call has its own catch, so siblings and the parent's line are
     * still written.
     */
    private fun listAllFiles(logFile: File, zekitFolder: File?) {
        try {
            if (zekitFolder!!.isDirectory()) {
                val listFile = zekitFolder.listFiles()
                for (f in listFile) {
                    listAllFiles(logFile, f)
                }
            }
            appendLog(logFile, "-" + zekitFolder.absolutePath + " -- " + zekitFolder.length())
        } catch (e: Exception) {
            LogUtility.e(TAG, e)
        }
    }

    /**
     * Values are URL-encoded, so a model such as "Galaxy S10" is written as "Galaxy+S10". The two
     * try blocks are separate, so a failed package lookup does not drop the phone lines already
     * written.
     */
    private fun printPhoneDetails(logFile: File, ctx: Context) {
        val telephonyManager =
            ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        try {
            appendLog(logFile, "Brand: " + URLEncoder.encode(Build.BRAND, "UTF-8"))
            appendLog(logFile, "Model: " + URLEncoder.encode(Build.MODEL, "UTF-8"))
            appendLog(logFile, "Android Version: " + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"))
            appendLog(logFile, "Android Api: " + Build.VERSION.SDK_INT)
            appendLog(logFile, "Network Operator name: " + URLEncoder.encode(telephonyManager.networkOperatorName, "UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            LogUtility.e(TAG, e)
        }
        try {
            val packageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            appendLog(logFile, "AppVersion : " + packageInfo.versionName + " Build:" + packageInfo.versionCode)
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtility.e(TAG, e)
        }
    }

    private fun printUserDetails(logFile: File, user: Auth) {
        appendLog(logFile, "Full name: ${user.fullName}")
        appendLog(logFile, "User Id: ${user.userId}")
        // The session key is a secret and is not written to the log file
        appendLog(logFile, "Session Key: [hidden]")
        appendLog(logFile, "Company Id: ${user.companyId}")
        appendLog(logFile, "Company name: ${user.companyName}")
        appendLog(logFile, "Language: ${user.language}")
    }

    /**
     * Reports whether the road DB file exists at the path SqliteRoadDatabase gives, plus the
     * download status, enabled flag and download time held by FetchRoadLocation.
     */
    private fun printRoadMapDetails(logFile: File, ctx: Context) {
        appendLog(
            logFile,
            "Road DB file exists: ${File(SqliteRoadDatabase.getDbFileName(ctx)).exists()}"
        )
        val fetchRoadLocation = FetchRoadLocation(ctx)
        appendLog(
            logFile,
            "Road DB file download status: ${fetchRoadLocation.getRoadDbDownloadStatus()}"
        )
        appendLog(
            logFile,
            "Is RoadMap Enabled: ${fetchRoadLocation.isRoadMapEnabledSettings}"
        )
        appendLog(
            logFile,
            "Road DB Downloaded time : ${fetchRoadLocation.roadDbDownloadedTimeSettings}"
        )
    }

    /**
     * Uploads log_old.txt exactly as it stands, with the same request body and result rules as
     * uploadFeedback, but appends no diagnostics first.
     */
    suspend fun uploadOldFeedback(ctx: Context, comment: String): Boolean = withContext(Dispatchers.IO) {
        var res = false
        val logFile = File("${ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/log_old.txt")
        var url: URL? = null
        try {
            url = URL("https://feedback.example/MobileApi/misc/SaveFeedback")
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }

        val auth = Auth(ctx)

        if (url != null) {
            try {
                val requestBody = JSONObject()
                requestBody.put("Key", auth.sesKey)
                requestBody.put("Comment", comment)
                val response = NetworkManager(ctx).uploadFile(logFile, requestBody, url) as Response<Boolean>
                if (response.isSuccess()) {

                    res = true
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        res
    }
}

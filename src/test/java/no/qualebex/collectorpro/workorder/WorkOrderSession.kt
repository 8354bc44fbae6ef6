package no.qualebex.collectorpro.workorder

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import no.qualebex.collectorpro.domain.datasync.permissionsync.PermissionSync
import no.qualebex.collectorpro.domain.datasync.systemsync.SystemSync
import no.qualebex.collectorpro.domain.datasync.workorder.WorkOrderDownloadHelper
import no.qualebex.collectorpro.domain.datasync.workorder.WorkOrderIntentService
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.logging.LogEntry
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.TestSession
import no.qualebex.collectorpro.ui.login.LoginActivity
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDownloadManager
import timber.log.Timber

/** A logged-in user with the stand-in server's metadata and permissions, and work orders made on the server side. */
class WorkOrderSession(private val ctx: Context, user: String = "field") {
    init {
        TestSession.startFirebase()
        // App's log tree also reports to Crashlytics, which has no FirebaseApp here (no google-services
        // configuration); errors the code logs and goes on from are kept to the log file.
        Timber.uprootAll()
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                if (priority >= Log.INFO) LogUtility.logToFile(ctx, LogEntry(tag, priority, message, ""))
            }
        })
        // The helper is a process-wide singleton still bound to the previous test's database file.
        DatabaseHelper::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // The system's download ids start at 1 (the app reads 0 as "nothing queued"); Robolectric's start at 0.
        ShadowDownloadManager::class.java.getDeclaredField("queueCounter").apply { isAccessible = true }.setLong(null, 0)
    }
    val login: LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    /** The injected singletons, taken from the download service. */
    val service: WorkOrderIntentService = Robolectric.buildService(WorkOrderIntentService::class.java).create().get()
    val db get() = DatabaseHelper.getInstance(ctx).myWritableDatabase
    val key: String

    init {
        TestSession.login(ctx, user)
        key = Auth(ctx).getSesKey()
        var synced = false
        login.systemSync.setListener(object : SystemSync.SystemSyncListener {
            override fun systemSyncUpdated(type: Int?, numberOfTablesUpdated: Int?) { if (type == 5) synced = true }
        })
        login.systemSync.checkSystem(true)
        TestSession.awaitUntil { synced }
        var permitted = false
        login.permissionSync.setListener(object : PermissionSync.PermissionSyncListener {
            override fun permissionDownloadFinished() {}
            override fun permissionSyncFinished() { permitted = true }
        })
        login.permissionSync.checkPermissions(true)
        TestSession.awaitUntil { permitted }
        for (table in listOf("WorkOrders", "statusdata", "FunctionData")) db.delete(table, null, null)
        // The login screen's own starts (the permission request) are not the tests' business.
        while (org.robolectric.Shadows.shadowOf(ctx as android.app.Application).nextStartedActivity != null) Unit
    }

    /** The extras FunctionsTypeNameActivity gives the list of "Asfaltarbeid" (function 4, form 400). */
    fun listExtras() = Bundle().apply {
        putInt("formId", 400); putInt("funcNameId", 4); putString("functionName", "Asfaltarbeid")
        putInt("ShowStatusOnMainForm", 1); putInt("DayStartStatus", 65); putInt("DayEndStatus", 100)
    }

    /** A new work order of [function] that the office saved for this user (status CREATED on the server). */
    fun newOrderOnServer(title: String, start: String? = null, function: Int = 4): String {
        val guid = UUID.randomUUID().toString()
        post("functiondata/save", JSONObject().put("Key", key).put("FunctionData", JSONArray().put(
            JSONObject().put("Guid", guid).put("FunctionId", function).put("FunctionType", 3).put("Title", title)
                .put("Description", "$title description").put("StartDate", start).put("DataSet", JSONArray()))))
        return guid
    }

    fun setStatusOnServer(guid: String, status: Int) {
        post("functionData/updatestatus", JSONObject().put("Key", key)
            .put("Data", JSONArray().put(JSONObject().put("Guid", guid).put("Status", status))))
    }

    /** What the server's DownloadWorkOrders lists for this user, every status included. */
    fun serverStatus(guid: String): Int {
        val orders = post("functiondata/DownloadWorkOrders", JSONObject().put("Key", key)
            .put("ModifiedDate", "1970-01-01T00:00:00.000").put("ExceptStatuses", JSONArray()))
            .getJSONObject("Data").getJSONArray("WorkOrders")
        for (i in 0 until orders.length()) if (orders.getJSONObject(i).getString("UniqueId") == guid) return orders.getJSONObject(i).getInt("Status")
        return -1
    }

    /** Runs the app's download as the service does; returns the WORKORDER_PROCESSED broadcast. */
    fun download(): Intent {
        var processed: Intent? = null
        val receiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { processed = intent }
        }
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver,
            IntentFilter("com.qualebex.intent.action.WORKORDER_PROCESSED").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        TestSession.runOnMain { WorkOrderDownloadHelper(ctx, service.statusUploader, service.functionDataService).checkAndDownloadWorkOrders() }
        TestSession.awaitUntil { processed != null }
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver)
        return processed!!
    }

    fun latestStatus(guid: String): Int =
        db.rawQuery("SELECT statusid FROM statusdata WHERE orderno = ? ORDER BY _id DESC LIMIT 1", arrayOf(guid)).use {
            if (it.moveToFirst()) it.getInt(0) else 0
        }

    /** Statuses the stand-in server received for [guid], oldest first. */
    fun statusesReceived(guid: String): List<Int> {
        val all = JSONArray(stubs.mobileapi.MobileApiStub.startDefault().query("statusHistory"))
        return (0 until all.length()).map { all.getJSONObject(it) }.filter { it.optString("Guid") == guid }.map { it.getInt("Status") }
    }

    private fun post(path: String, body: JSONObject): JSONObject {
        val c = URL("https://api.example/MobileApi/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }
}

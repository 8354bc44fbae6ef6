package no.qualebex.collectorpro.roaddb

import android.app.DownloadManager
import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import no.qualebex.collectorpro.TestSession
import no.qualebex.collectorpro.domain.model.roaddb.SqliteRoadDatabase
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import stubs.mobileapi.MobileApiStub

/**
 * Does the system DownloadManager's transfer (Robolectric's only records requests): each request is
 * fetched from the stand-in server into its destination and marked successful, or failed on an
 * HTTP error. Tests send DOWNLOAD_COMPLETE themselves where the app listens for it. Ids start at 1
 * as the system's do (the app reads 0 as "not queued").
 */
@Implements(DownloadManager::class)
open class FetchingDownloadManager : ShadowDownloadManager() {
    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long {
        var id = super.enqueue(request)
        if (id == 0L) id = super.enqueue(request)
        val shadow = Shadow.extract<ShadowRequest>(request)
        val connection = URL(shadow.uri.toString()).openConnection() as HttpURLConnection
        val ok = connection.responseCode == 200
        if (ok) {
            val bytes = connection.inputStream.readBytes()
            File(shadow.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
            shadow.totalSize = bytes.size.toLong()
            shadow.bytesSoFar = shadow.totalSize
        }
        shadow.status = if (ok) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
        return id
    }
}

/** Session, waiting and singleton resets shared by the map, object-database and road-database tests. */
object SeedUserSession {

    /** Signs a seed user in at the stand-in server and stores the session where the app reads it. */
    fun signIn(ctx: Context, user: String = "field"): Auth {
        TestSession.startFirebase()
        MobileApiStub.startDefault()
        // A stand-in server jar built before Downloads opened SQLite through org.sqlite.JDBC itself uses
        // DriverManager, which only offers drivers registered from its (application) class loader.
        Class.forName("org.sqlite.JDBC", true, ClassLoader.getSystemClassLoader())
        val c = URL("https://portal.example/MobileApi/user").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("""{"UserName":"$user","Password":"${user}123"}""".toByteArray()) }
        val data = JSONObject(c.inputStream.bufferedReader().readText()).getJSONObject("Data")
        return Auth(ctx).apply { sesKey = data.getString("Key"); userId = data.getInt("UserId"); companyId = data.getInt("CompanyId") }
    }

    /** The road database is a process-wide singleton holding the previous test's file handle. */
    fun freshRoadDatabase() {
        SqliteRoadDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    fun waitFor(what: String, cond: () -> Boolean) = TestSession.awaitUntil(what = what, done = cond)
}

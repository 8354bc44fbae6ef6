package no.qualebex.collectorpro.login

import android.content.Context
import android.database.DatabaseUtils
import java.io.File
import java.net.URL
import no.qualebex.collectorpro.TestSession
import no.qualebex.collectorpro.domain.datasync.permissionsync.PermissionSync
import no.qualebex.collectorpro.domain.datasync.projectlist.ProjectListDownloadHandler
import no.qualebex.collectorpro.domain.datasync.systemsync.SystemSync
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.urlconnection.NetworkManager
import no.qualebex.collectorpro.ui.ForceUpdateActivity
import no.qualebex.collectorpro.ui.login.LoginActivity
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** System sync with the forced-update gate, permission sync and project list, run as the login screen joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TransferringDownloadManager::class])
class SyncJobsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val db get() = DatabaseHelper.getInstance(ctx).myWritableDatabase
    private lateinit var login: LoginActivity

    @Before
    fun setUp() {
        // The injected singletons, taken from the login screen before anyone logs in.
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        shadowOf(login).clearNextStartedActivities()
        assertEquals(1, TestSession.login(ctx))
    }

    /** Runs a system sync to its end (type 5) and returns the last progress it reported. */
    private fun systemSync(force: Boolean): Int? {
        val sync: SystemSync = login.systemSync
        var done: Int? = null
        var finished = false
        sync.setListener(object : SystemSync.SystemSyncListener {
            override fun systemSyncUpdated(type: Int?, numberOfTablesUpdated: Int?) {
                if (type == 5) { done = numberOfTablesUpdated; finished = true }
            }
        })
        sync.checkSystem(force)
        TestSession.awaitUntil { finished }
        return done
    }

    @Test
    fun systemSyncFillsTheMetadataTablesAndTellsTheServer() {
        assertEquals(13, systemSync(false))
        assertEquals(3, RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_RUNTIME).getInt("MetaVersion", -1))
        // Other areas add rows to the stand-in's seed, so the seed gives the counts.
        val seed = JSONObject(File("../stubs/mobileapi/data/metadata.json").readText()).getJSONObject("Tables")
        for ((table, rows) in mapOf("Category" to "Category", "Functions" to "Function", "DataField" to "DataField", "WorkFlowStatus" to "WorkFlowStatus", "County" to "County")) {
            assertEquals(table, seed.getJSONArray(rows).length().toLong(), DatabaseUtils.queryNumEntries(db, table))
        }
        // The server now has the version, so a second check is up to date and downloads nothing.
        assertEquals(1, systemSync(false))
        assertTrue(login.systemSync.hasInitSetup())
    }

    @Test
    fun forcedUpdateOpensAboveLatestAndBlocksBelowMinimum() {
        // The stand-in company publishes LatestVersion 374 and MinimumVersion 300.
        val app = RuntimeEnvironment.getApplication()
        val info = shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName)
        for ((versionCode, action) in listOf(374 to "none", 300 to null, 299 to "blockApplication")) {
            info.versionCode = versionCode
            info.longVersionCode = versionCode.toLong()
            systemSync(false)
            if (action == "none") assertNull(shadowOf(app).nextStartedActivity)
            else {
                // When already up to date the sync reports its end before the version check.
                TestSession.awaitUntil { shadowOf(app).peekNextStartedActivity() != null }
                val started = shadowOf(app).nextStartedActivity
                assertEquals(ForceUpdateActivity::class.java.name, started.component!!.className)
                assertEquals(action, started.action)
            }
        }
        val blocked = Robolectric.buildActivity(ForceUpdateActivity::class.java,
            android.content.Intent(ctx, ForceUpdateActivity::class.java).setAction("blockApplication")).setup()
        blocked.get().onBackPressed()
        assertFalse(blocked.get().isFinishing)
    }

    @Test
    fun permissionSyncFillsThePermissionTables() {
        val sync: PermissionSync = login.permissionSync
        var finished = false
        sync.setListener(object : PermissionSync.PermissionSyncListener {
            override fun permissionDownloadFinished() {}
            override fun permissionSyncFinished() { finished = true }
        })
        sync.checkPermissions(false)
        TestSession.awaitUntil { finished }
        assertTrue(sync.hasInitSetup(RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_RUNTIME)))
        assertTrue(DatabaseUtils.queryNumEntries(db, "FunctionPermission") > 0)
        assertTrue(DatabaseUtils.queryNumEntries(db, "ObjectPermission") > 0)
    }

    @Test
    fun projectListReplacesTheProjectsOfTheCompany() {
        val rtc = RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        db.execSQL("INSERT INTO projects (_id, title) VALUES (999, 'stale')")
        TestSession.runOnMain {
            ProjectListDownloadHandler.downloadProjects(Auth(ctx), rtc, db, Connectivity(ctx), login.projectService)
        }
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "projects"))
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "projects", "_id = 999"))
        assertTrue(rtc.getBoolean("hasProject", false))
    }

    @Test
    fun onlyStatuses3And4EndTheSession() {
        val auth = SessionEndingAuth(ctx)
        // NetworkManager: the feedback upload passes with the user's key; a key the server doesn't know answers 4.
        val manager = NetworkManager(ctx).also { NetworkManager::class.java.getDeclaredField("auth").apply { isAccessible = true }.set(it, auth) }
        val url = URL("https://feedback.example/MobileApi/misc/SaveFeedback")
        val file = File(ctx.cacheDir, "log.txt").apply { writeText("x") }
        assertTrue(manager.uploadFile(file, JSONObject().put("Key", auth.sesKey), url).isSuccess)
        assertEquals(0, auth.ended)
        assertFalse(manager.uploadFile(file, JSONObject().put("Key", "unknown"), url).isSuccess)
        assertEquals(1, auth.ended)
        assertFalse(auth.isLoggedIn)

        // RetrofitNetworkManager: the project list with a key the server doesn't know (4) ...
        auth.sesKey = "unknown"
        TestSession.runOnMain {
            ProjectListDownloadHandler.downloadProjects(auth, RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_RUNTIME), db, Connectivity(ctx), login.projectService)
        }
        assertEquals(2, auth.ended)
        // ... and its rule for the other statuses: 1 passes, 3 ends the session, 2 and any other only fail.
        val raw = Response.Builder().request(Request.Builder().url("https://api.example/").build())
            .protocol(Protocol.HTTP_1_1).code(200).message("OK").build()
        for ((status, passes, ends) in listOf(Triple(1, true, 0), Triple(2, false, 0), Triple(3, false, 1), Triple(7, false, 0))) {
            val before = auth.ended
            assertEquals("status $status", passes, RetrofitNetworkManager.validateResponse(auth, "test", 200, status, raw))
            assertEquals("status $status", before + ends, auth.ended)
        }
    }

    /** The app's Auth, but killApp only counts and logs out: the real one ends the process, here the test JVM. */
    private class SessionEndingAuth(ctx: Context) : Auth(ctx) {
        var ended = 0
        override fun killApp() {
            ended++
            logout()
        }
    }
}

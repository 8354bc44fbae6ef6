package no.qualebex.collectorpro.login

import android.content.Context
import android.database.DatabaseUtils
import no.qualebex.collectorpro.TestSession
import no.qualebex.collectorpro.domain.datasync.permissionsync.PermissionSync
import no.qualebex.collectorpro.domain.datasync.projectlist.ProjectListDownloadHandler
import no.qualebex.collectorpro.domain.datasync.systemsync.SystemSync
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.ui.ForceUpdateActivity
import no.qualebex.collectorpro.ui.login.LoginActivity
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

/** J2 system sync with the forced-update gate, J3 permission sync and J4 project list, run as the login screen joins them. */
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
        assertEquals(3, RunTimeConfig(ctx, 0).getIntt("MetaVersion", -1))
        for ((table, rows) in mapOf("Category" to 4L, "Functions" to 7L, "DataField" to 55L, "WorkFlowStatus" to 13L, "County" to 3L)) {
            assertEquals(table, rows, DatabaseUtils.queryNumEntries(db, table))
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
        assertTrue(sync.hasInitSetup(RunTimeConfig(ctx, 0)))
        assertTrue(DatabaseUtils.queryNumEntries(db, "FunctionPermission") > 0)
        assertTrue(DatabaseUtils.queryNumEntries(db, "ObjectPermission") > 0)
    }

    @Test
    fun projectListReplacesTheProjectsOfTheCompany() {
        val rtc = RunTimeConfig(ctx, 0)
        db.execSQL("INSERT INTO projects (_id, title) VALUES (999, 'stale')")
        TestSession.runOnMain {
            ProjectListDownloadHandler.downloadProjects(Auth(ctx), rtc, db, Connectivity(ctx), login.projectService)
        }
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "projects"))
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "projects", "_id = 999"))
        assertTrue(rtc.getBoolean("hasProject", false))
    }
}

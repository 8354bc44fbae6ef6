package no.qualebex.collectorpro.ui.registration

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import no.qualebex.collectorpro.domain.datasync.permissionsync.PermissionSync
import no.qualebex.collectorpro.domain.datasync.systemsync.SystemSync
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.login.Session
import no.qualebex.collectorpro.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The field user logged in at the stand-in server with its form metadata and permissions synced by the app. */
object FormSession {

    fun start(ctx: Context) {
        Session.logIn(ctx)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        var synced = false
        login.systemSync.setListener(object : SystemSync.SystemSyncListener {
            override fun systemSyncUpdated(type: Int?, numberOfTablesUpdated: Int?) { if (type == 5) synced = true }
        })
        login.systemSync.checkSystem(true)
        Session.waitFor("system sync") { synced }
        var permitted = false
        login.permissionSync.setListener(object : PermissionSync.PermissionSyncListener {
            override fun permissionDownloadFinished() {}
            override fun permissionSyncFinished() { permitted = true }
        })
        login.permissionSync.checkPermissions(true)
        Session.waitFor("permission sync") { permitted }
        DatabaseHelper.getInstance(ctx).myWritableDatabase.delete("FunctionData", null, null)
    }

    /** The activity [from] started last, checked to be of class [expected]. */
    fun next(from: AppCompatActivity, expected: Class<*>): Intent =
        shadowOf(from).nextStartedActivity.also { assertEquals(expected.name, it.component!!.className) }
}

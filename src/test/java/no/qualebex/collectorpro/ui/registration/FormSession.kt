package no.qualebex.collectorpro.ui.registration

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import java.net.URL
import java.util.zip.ZipInputStream
import no.qualebex.collectorpro.TestSession
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.UpdateExecuter
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.ui.login.LoginActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The field user logged in at the stand-in server with its form metadata and permissions: the
 * metadata zip of sync/download goes through the app's table updaters (DownloadManager's transfer
 * is the host's), the permissions through the login screen's own permission sync.
 */
object FormSession {

    fun start(ctx: Context) {
        // The app has run this version before, so the login screen does not force a reset.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("lastVersionIsMinimum390", true)
            .putBoolean("KEY_NEW_APP_DONT_ASK_AGAIN", true).commit()
        assertEquals(1, TestSession.login(ctx))
        val zip = ZipInputStream(URL("https://sync.example/MobileApi/sync/download?key=${Auth(ctx).sesKey}&version=-1").openStream())
        zip.nextEntry
        val metadata = JSONObject(zip.readBytes().toString(Charsets.UTF_8))
        val tables = metadata.getJSONArray("Data")
        for (i in 0 until tables.length()) {
            val table = tables.getJSONObject(i)
            val update = Class.forName("no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables." + table.getString("Table"))
            UpdateExecuter(update.newInstance() as UpdateExecuter.IUpdate, ctx).executeUpdate(table.getString("TableData"))
        }
        RunTimeConfig(ctx, 0).setInt("MetaVersion", metadata.getInt("Version"))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        TestSession.awaitUntil { login.permissionSync.hasInitSetup(RunTimeConfig(ctx, 0)) }
        DatabaseHelper.getInstance(ctx).myWritableDatabase.delete("FunctionData", null, null)
        shadowOf(login).clearNextStartedActivities()
    }

    /** The next activity of class [expected] that [from] started (the login screen's later start of Home is passed over). */
    fun next(from: AppCompatActivity, expected: Class<*>): Intent {
        TestSession.awaitUntil { shadowOf(from).peekNextStartedActivity() != null }
        while (true) {
            val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("${expected.name} not started")
            if (intent.component?.className == expected.name) return intent
        }
    }
}

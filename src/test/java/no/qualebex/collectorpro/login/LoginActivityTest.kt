/*
 * Robolectric tests of LoginActivity, the launcher, against MobileApiStub with
 * TransferringDownloadManager installed as a shadow. submit() fills the two fields and taps
 * submit; login runs in the background, so each test waits with TestSession.awaitUntil before
 * checking Auth, RunTimeConfig, the SQLite tables, and the activities and services Robolectric
 * recorded as started. One test covers a stored session, which is either reset or opens Home at
 * once, and one follows the reset-password button into its WebView.
 */
package no.qualebex.collectorpro.login

import android.content.Context
import android.database.DatabaseUtils
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.preference.PreferenceManager
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.TestSession
import no.qualebex.collectorpro.domain.GarbageCollectorIntentService
import no.qualebex.collectorpro.domain.datasync.workorder.WorkOrderIntentService
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.objectdb.ObjectDatabase
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.workday.TripLocationService
import no.qualebex.collectorpro.pushnotification.SendFcmTokenService
import no.qualebex.collectorpro.ui.home.HomeActivity
import no.qualebex.collectorpro.ui.login.LoginActivity
import no.qualebex.collectorpro.ui.login.ResetPasswordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.mobileapi.MobileApiStub

/** Log in and reset password, through the launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TransferringDownloadManager::class])
class LoginActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Starts the stub server before each test, since there is no login in setup.
        MobileApiStub.startDefault()
        // Set before any activity is built, as HomeTest also does in its own setup.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("KEY_NEW_APP_DONT_ASK_AGAIN", true).commit()
    }

    /**
     * Only fills in and taps; the result arrives asynchronously and callers must wait for it.
     */
    private fun submit(activity: LoginActivity, user: String, password: String) {
        activity.loginUserName.setText(user)
        activity.loginPassword.setText(password)
        activity.loginSubmit.performClick()
    }

    @Test
    fun rightPasswordSyncsEverythingAndOpensHome() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        submit(activity, "field", "field123")
        // peekNextStartedActivity reads without removing, so the wait can poll repeatedly.
        TestSession.awaitUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == HomeActivity::class.java.name }

        val auth = Auth(ctx)
        assertTrue(auth.isLoggedIn)
        assertEquals("Frida Feltarbeider", auth.fullName)
        val rtc = RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        // Meta version 3, permission version 2, 4 categories and 3 projects are what the stub
        // serves to user field, so a full sync must store exactly these.
        assertEquals(3, rtc.getInt("MetaVersion", -1))
        assertEquals(2, rtc.getInt("PermissionMetaVersion", -1))
        val db = DatabaseHelper.getInstance(ctx).myWritableDatabase
        assertEquals(4, DatabaseUtils.queryNumEntries(db, "Category"))
        assertTrue(DatabaseUtils.queryNumEntries(db, "FunctionPermission") > 0)
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "projects"))
        assertTrue(activity.isFinishing)
        // Drains every started service; containsAll allows extras, and the list is the failure
        // message.
        val services = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(services.toString(), services.containsAll(listOf(GarbageCollectorIntentService::class.java.name,
            WorkOrderIntentService::class.java.name, SendFcmTokenService::class.java.name)))
        // The progress text reaches 100% once the sync completes.
        assertEquals("100%", activity.findViewById<TextView>(R.id.sysUpdatePercentageText).text.toString())
    }

    @Test
    fun storedSessionOpensHomeAtOnceAndSyncsInTheBackground() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Each call drains the started-activity queue, so it returns only activities started since
        // the previous call.
        fun started() = generateSequence { app.nextStartedActivity }.map { it.component?.className }.toList()
        // A session stored by a version before 3.90 (no lastVersionIsMinimum390 flag) is reset and logged out.
        assertEquals(1, TestSession.login(ctx))
        val old = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Building the activity reset the stored session and logged it out.
        assertFalse(Auth(ctx).isLoggedIn)
        assertEquals(View.VISIBLE, old.loginLayout.visibility)
        // This call also empties the queue before the second case below.
        assertFalse(HomeActivity::class.java.name in started())

        // Set up before (system data, an older permission version): Home opens before any sync has run.
        assertEquals(1, TestSession.login(ctx))
        // MetaVersion 3 matches the server's, but permission version 1 is behind its 2, so only a
        // background permission sync is due.
        val rtc = RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_RUNTIME).apply { setInt("MetaVersion", 3); setInt("PermissionMetaVersion", 1) }
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Home is the only activity started, right from the build, before any sync.
        assertEquals(listOf(HomeActivity::class.java.name), started())
        assertTrue(activity.isFinishing)
        val services = generateSequence { app.nextStartedService }.map { it.component?.className }.toList()
        assertTrue(services.toString(), services.containsAll(listOf(GarbageCollectorIntentService::class.java.name,
            WorkOrderIntentService::class.java.name, TripLocationService::class.java.name, SendFcmTokenService::class.java.name)))
        // The sync catches up afterwards: permission version 2 and an object database on disk.
        TestSession.awaitUntil { rtc.getInt("PermissionMetaVersion", -1) == 2 && ObjectDatabase.isOdbExist(ctx) }
    }

    @Test
    fun refusedLoginsShowTheirTextAndStoreNoSession() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val title = activity.loginTitle
        // Wrong password, a deactivated user and a closed company; the last two show the same
        // text.
        for ((user, password, text) in listOf(
            Triple("field", "wrong", R.string.user_name_or_password_incorrect),
            Triple("retired", "retired123", R.string.user_or_company_deactivated),
            Triple("closed", "closed123", R.string.user_or_company_deactivated))) {
            // Clearing the title makes the wait below end only on this attempt's message, not the
            // previous one.
            title.text = ""
            submit(activity, user, password)
            TestSession.awaitUntil { title.text.isNotEmpty() }
            assertEquals(ctx.getString(text), title.text.toString())
            // The submit button is visible again, so the user can retry.
            assertEquals(View.VISIBLE, activity.loginSubmit.visibility)
        }
        assertFalse(Auth(ctx).isLoggedIn)
    }

    @Test
    fun resetPasswordOpensThePortalPage() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.resetPasswordButton.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ResetPasswordActivity::class.java.name, started.component!!.className)
        // Building with the recorded intent passes along whatever it carries, as if the app had
        // started it.
        val reset = Robolectric.buildActivity(ResetPasswordActivity::class.java, started).setup().get()
        val web = reset.findViewById<WebView>(R.id.reset_password_view)
        // The WebView's last loaded URL must be the portal's reset page.
        assertEquals("https://portal.example/ClientPortal/reset-link.html", shadowOf(web).lastLoadedUrl)
    }
}

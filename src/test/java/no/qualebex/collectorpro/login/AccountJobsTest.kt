package no.qualebex.collectorpro.login

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.TestSession
import no.qualebex.collectorpro.domain.GarbageCollectorIntentService
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.ui.dialogs.ConfirmLogOutDialogFragment
import no.qualebex.collectorpro.ui.dialogs.activitydialogs.FeedbackActivityDialog
import no.qualebex.collectorpro.ui.dialogs.activitydialogs.LogOutActivityDialog
import no.qualebex.collectorpro.ui.dialogs.activitydialogs.ResetAppActivityDialog
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import stubs.mobileapi.MobileApiStub

/** J31 feedback, J32 log out, J33 reset app and J37 housekeeping and logging, for a logged-in user. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val documents get() = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!

    @Before
    fun setUp() {
        assertEquals(1, TestSession.login(ctx))
    }

    @Test
    fun feedbackSendsTheCommentWithTheLog() {
        val activity = Robolectric.buildActivity(FeedbackActivityDialog::class.java).setup().get()
        activity.findViewById<TextView>(R.id.feedback_text).text = "Kartet henger"
        activity.findViewById<Button>(R.id.feedback_send).performClick()
        TestSession.awaitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !is ProgressDialog } }
        // The answer dialog's text is not checked: NetworkManager.uploadFile closes the request stream after reading
        // the response, which the JVM's HttpURLConnection refuses ("closed"), so it reports a failure here.
        val sent = JSONArray(MobileApiStub.startDefault().query("feedback")).let { it.getJSONObject(it.length() - 1) }
        assertEquals("Kartet henger", sent.getString("Comment"))
        assertEquals("log.txt", sent.getString("FileName"))
    }

    @Test
    fun logOutAsksDuringAnInspectionThenEndsTheSession() {
        val key = Auth(ctx).sesKey
        RunTimeConfig(ctx, 0).setBoolean("isInspectionRunning", true)
        val activity = Robolectric.buildActivity(LogOutActivityDialog::class.java).setup().get()
        activity.findViewById<Button>(R.id.logout).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("Log Out Dialog Fragment") as ConfirmLogOutDialogFragment?)
        assertTrue(Auth(ctx).isLoggedIn)

        activity.logoutQuestionConfirmed(1)
        TestSession.awaitUntil { activity.isFinishing }
        assertFalse(Auth(ctx).isLoggedIn)
        assertFalse(MobileApiStub.startDefault().query("sessions").contains(key))
    }

    @Test
    fun resetAppNeedsThePin() {
        val activity = Robolectric.buildActivity(ResetAppActivityDialog::class.java).setup().get()
        val pin = activity.findViewById<EditText>(R.id.resetapp_txt_pin)
        pin.setText("12345")
        activity.findViewById<Button>(R.id.resetapp_btn_reset).performClick()
        assertEquals(ctx.getString(R.string.invalid_pin_code), activity.findViewById<TextView>(R.id.resetapp_txtvw_msg).text.toString())
        assertTrue(Auth(ctx).isLoggedIn)
        assertFalse(activity.isFinishing)

        pin.setText("00000")
        activity.findViewById<Button>(R.id.resetapp_btn_reset).performClick()
        assertFalse(Auth(ctx).isLoggedIn)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun housekeepingRemovesOldVoiceFilesAndRotatesTheLog() {
        // The log writer is per process; a writer left from an earlier test in this JVM still holds that test's folders.
        LogUtility::class.java.getDeclaredField("consumerThread").apply { isAccessible = true }.let {
            (it.get(null) as Thread?)?.apply { interrupt(); join() }
            it.set(null, null)
        }
        LogUtility.i("HousekeepingTest", "written to the log file")
        val log = File(documents, "log.txt")
        TestSession.awaitUntil { log.exists() && log.readText().contains("HousekeepingTest >> written to the log file") }

        val day = 24 * 60 * 60 * 1000L
        val voice = File(documents, "activities").apply { mkdirs() }
        val old = File(voice, "${System.currentTimeMillis() - 8 * day}_old.3gp").apply { writeText("x") }
        val recent = File(voice, "${System.currentTimeMillis() - day}_recent.3gp").apply { writeText("x") }
        log.appendText("x".repeat(3_200_000))

        val service = Robolectric.buildService(GarbageCollectorIntentService::class.java).create().get()
        GarbageCollectorIntentService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, Intent())
        assertFalse(old.exists())
        assertTrue(recent.exists())
        assertTrue(File(documents, "log_old.txt").length() > 3_200_000)
    }
}

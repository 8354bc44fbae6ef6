/*
 * Robolectric tests for account jobs of a user logged in through TestSession before every test:
 * feedback with the log file, log out with a confirmation during an inspection, push messages that
 * resync permissions or end the session, a PIN-guarded app reset, housekeeping of voice files and
 * the log, and sending the push token. Each test checks app state (Auth, RunTimeConfig, dialogs,
 * files in the external documents folder) and what MobileApiStub recorded, read back as JSON
 * through query(). Background work is awaited by polling with TestSession.awaitUntil. Protected
 * service handlers are invoked by reflection, on a worker thread when the test must answer them.
 */
package no.qualebex.collectorpro.login

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Environment
import android.os.Message
import android.os.Messenger
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import kotlin.concurrent.thread
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.TestSession
import no.qualebex.collectorpro.domain.GarbageCollectorIntentService
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.pushnotification.FcmService
import no.qualebex.collectorpro.pushnotification.SendFcmTokenService
import no.qualebex.collectorpro.ui.dialogs.ConfirmLogOutDialogFragment
import no.qualebex.collectorpro.ui.dialogs.activitydialogs.FeedbackActivityDialog
import no.qualebex.collectorpro.ui.dialogs.activitydialogs.LogOutActivityDialog
import no.qualebex.collectorpro.ui.dialogs.activitydialogs.ResetAppActivityDialog
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.mobileapi.MobileApiStub

/** Feedback, log out, reset app, and housekeeping and logging, for a logged-in user. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the folder is looked up on each use; the !! fails the test if external files
     * are unavailable.
     */
    private val documents get() = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!

    @Before
    fun setUp() {
        // Every test starts logged in; setUp fails unless TestSession.login returns 1.
        assertEquals(1, TestSession.login(ctx))
    }

    @Test
    fun feedbackSendsTheCommentWithTheLog() {
        val activity = Robolectric.buildActivity(FeedbackActivityDialog::class.java).setup().get()
        activity.findViewById<TextView>(R.id.feedback_text).text = "Kartet henger når jeg zoomer"
        activity.findViewById<Button>(R.id.feedback_send).performClick()
        // The wait skips ProgressDialog, itself an AlertDialog, so it ends only when the result
        // dialog replaces the sending progress.
        TestSession.awaitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !is ProgressDialog } }
        assertEquals(ctx.getString(R.string.feedback_successful), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // Takes the newest feedback entry, since the stub may hold entries posted by earlier
        // tests.
        val sent = JSONArray(MobileApiStub.startDefault().query("feedback")).let { it.getJSONObject(it.length() - 1) }
        assertEquals("Kartet henger når jeg zoomer", sent.getString("Comment"))
        assertEquals("log.txt", sent.getString("FileName"))
    }

    @Test
    fun logOutAsksDuringAnInspectionThenEndsTheSession() {
        // Captured before log out so the server's session list can later be checked for its
        // removal.
        val key = Auth(ctx).sesKey
        // With this flag set, log out shows a confirmation instead of ending the session straight
        // away.
        RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_RUNTIME).setBoolean("isInspectionRunning", true)
        val activity = Robolectric.buildActivity(LogOutActivityDialog::class.java).setup().get()
        activity.findViewById<Button>(R.id.logout).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("Log Out Dialog Fragment") as ConfirmLogOutDialogFragment?)
        assertTrue(Auth(ctx).isLoggedIn)

        // Calls the activity's confirmation callback directly rather than clicking inside the
        // dialog fragment.
        activity.logoutQuestionConfirmed(1)
        TestSession.awaitUntil { activity.isFinishing }
        assertFalse(Auth(ctx).isLoggedIn)
        // The session key is gone on the server too, not only locally.
        assertFalse(MobileApiStub.startDefault().query("sessions").contains(key))
    }

    @Test
    fun rolePushesResyncAndKickOutPushEndsTheSessionBothAcknowledged() {
        val fcm = Robolectric.buildService(FcmService::class.java).create().get()
        // nanoTime makes each message id unique, so the acknowledgments can be matched to the
        // pushes later.
        fun push(action: String) = "msg-${System.nanoTime()}".also {
            fcm.onMessageReceived(RemoteMessage.Builder("collector@fcm").setMessageId(it).setData(mapOf("cmd" to "User", "action" to action)).build())
        }
        // A changed role drops the stored permission version, so the whole permission set is downloaded again.
        val rtc = RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        rtc.setInt("PermissionMetaVersion", 2)
        val ids = mutableListOf(push("roleChanged"))
        // The read default is 0, so -1 proves the push stored -1 itself, synchronously inside
        // onMessageReceived.
        assertEquals(-1, rtc.getInt("PermissionMetaVersion", 0))
        // The version climbs back to 2 only after the permission download finishes in the
        // background.
        TestSession.awaitUntil { rtc.getInt("PermissionMetaVersion", -1) == 2 }

        ids += push("serverKickOut")
        // Kick-out logs out synchronously, before the acknowledgment is awaited.
        assertFalse(Auth(ctx).isLoggedIn)
        // Waits until both message ids appear in the server's acknowledged list.
        TestSession.awaitUntil { MobileApiStub.startDefault().query("acknowledgedMessages").let { a -> ids.all { it in a } } }
    }

    @Test
    fun resetAppNeedsThePin() {
        val activity = Robolectric.buildActivity(ResetAppActivityDialog::class.java).setup().get()
        val pin = activity.findViewById<EditText>(R.id.resetapp_txt_pin)
        pin.setText("12345")
        activity.findViewById<Button>(R.id.resetapp_btn_reset).performClick()
        // A wrong PIN only shows the message; the session and the screen stay.
        assertEquals(ctx.getString(R.string.invalid_pin_code), activity.findViewById<TextView>(R.id.resetapp_txtvw_msg).text.toString())
        assertTrue(Auth(ctx).isLoggedIn)
        assertFalse(activity.isFinishing)

        pin.setText("00000")
        // With the accepted PIN the same button logs out and closes the screen.
        activity.findViewById<Button>(R.id.resetapp_btn_reset).performClick()
        assertFalse(Auth(ctx).isLoggedIn)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun housekeepingRemovesOldVoiceFilesAndRotatesTheLog() {
        // The log writer is per process; a writer left from an earlier test in this JVM still holds that test's folders.
        LogUtility::class.java.getDeclaredField("consumerThread").apply { isAccessible = true }.let {
            (it.get(null) as Thread?)?.apply { interrupt(); join() }
            // Clearing the field leaves no writer thread, so the next log call runs with this
            // test's folders.
            it.set(null, null)
        }
        LogUtility.i("HousekeepingTest", "written to the log file")
        val log = File(documents, "log.txt")
        // The file content confirms the line format "tag >> message" that the wait looks for.
        TestSession.awaitUntil { log.exists() && log.readText().contains("HousekeepingTest >> written to the log file") }

        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        val voice = File(documents, "activities").apply { mkdirs() }
        // Voice file names begin with their creation time in milliseconds; this one is 8 days old
        // and must be deleted, while the 1-day-old one below must survive, so the age cutoff lies
        // between the two.
        val old = File(voice, "${System.currentTimeMillis() - 8 * day}_old.3gp").apply { writeText("x") }
        val recent = File(voice, "${System.currentTimeMillis() - day}_recent.3gp").apply { writeText("x") }
        // After housekeeping the whole oversized log, these 3,200,000 characters included, is
        // expected under log_old.txt.
        log.appendText("x".repeat(3_200_000))

        val service = Robolectric.buildService(GarbageCollectorIntentService::class.java).create().get()
        // onHandleIntent is protected, so reflection runs it on the test thread and the files can
        // be checked as soon as it returns.
        GarbageCollectorIntentService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, Intent())
        assertFalse(old.exists())
        assertTrue(recent.exists())
        assertTrue(File(documents, "log_old.txt").length() > 3_200_000)
    }

    @Test
    fun pushTokenFromPlayServicesIsSentForTheUser() {
        // Google Play services, simulated: installed with the permission Firebase checks, it answers Firebase's token
        // request (a broadcast carrying a Messenger) the way it does on a device.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"
            requestedPermissions = arrayOf("com.google.android.c2dm.permission.SEND")
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        })
        val service = Robolectric.buildService(SendFcmTokenService::class.java).create().get()
        // The handler waits for Play services' reply, so it runs on a daemon thread while the test
        // answers; as a daemon it cannot keep the JVM alive if no answer comes.
        val worker = thread(isDaemon = true) {
            SendFcmTokenService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(service, Intent())
        }
        val app = RuntimeEnvironment.getApplication()
        // Robolectric records sent broadcasts; the wait ends once Firebase has sent its token
        // request.
        TestSession.awaitUntil { shadowOf(app).broadcastIntents.any { it.action == "com.google.iid.TOKEN_REQUEST" } }
        val request = shadowOf(app).broadcastIntents.first { it.action == "com.google.iid.TOKEN_REQUEST" }
        request.getParcelableExtra<Messenger>("google.messenger")!!.send(Message.obtain().apply {
            // The reply id is the request's kid followed by the token, and the assertion below
            // expects only "token-fcm" to reach the server.
            obj = Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", request.getStringExtra("kid") + "token-fcm")
        })
        // The worker ending means the token has been sent and onHandleIntent has returned.
        TestSession.awaitUntil { !worker.isAlive }
        // The server stores the token keyed by the user id as a string.
        assertEquals("token-fcm", JSONObject(MobileApiStub.startDefault().query("firebaseKeys")).getString(Auth(ctx).userId.toString()))
    }
}

package no.qualebex.collectorpro

import android.content.Context
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import no.qualebex.collectorpro.ui.login.LoginHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.mobileapi.MobileApiStub

/**
 * What the tests share: the stand-in server, a session logged in through the app's own LoginHelper,
 * waiting on the main looper (the app's coroutines run on Dispatchers.Main, which is Robolectric's
 * paused main looper), and the start of Firebase that Android does.
 */
object TestSession {
    val stub: MobileApiStub
        get() = MobileApiStub.startDefault()

    /**
     * Does the part of the app's start that Robolectric leaves out: creating the manifest's FirebaseInitProvider,
     * which starts FirebaseApp (Crashlytics receives the app's error logs).
     */
    fun startFirebase() {
        // Crashlytics hands uncaught exceptions on to the JVM's default handler, which must exist.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { thread, e -> System.err.println("Uncaught in $thread: $e") }
        }
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "no.qualebex.collectorpro.firebaseinitprovider")
        }
    }

    /** Logs in as [user] through LoginHelper (POST user); returns its result code, 1 on success. */
    fun login(context: Context, user: String = "field", password: String = "${user}123"): Int {
        stub
        startFirebase()
        return runOnMain { LoginHelper(context).performLogin(user, password) }
    }

    /** Runs [block] as a coroutine on Dispatchers.Main, idling the main looper until it is done. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T> runOnMain(timeoutMs: Long = 30_000, block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.Main).async { block() }
        awaitUntil(timeoutMs) { result.isCompleted }
        return result.getCompleted()
    }

    /** Idles the main looper (and lets background threads work) until [done] holds. */
    fun awaitUntil(timeoutMs: Long = 30_000, what: String = "the condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

package no.qualebex.collectorpro.login

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.qualebex.collectorpro.ui.login.LoginHelper
import org.junit.Assert.fail
import org.robolectric.shadows.ShadowLooper
import stubs.mobileapi.MobileApiStub

/** Logging in through the app's LoginHelper and waiting while the main looper runs, for the login-area tests. */
object Session {

    /** Runs [block] off the main thread and returns its result, running the main looper meanwhile. */
    fun <T> await(what: String, block: suspend () -> T): T {
        var result: Result<T>? = null
        CoroutineScope(Dispatchers.IO).launch { result = runCatching { block() } }
        waitFor(what) { result != null }
        return result!!.getOrThrow()
    }

    fun logIn(ctx: Context, user: String = "field", password: String = "${user}123"): Int {
        MobileApiStub.startDefault()
        return await("login") { LoginHelper(ctx).performLogin(user, password) }
    }

    fun waitFor(what: String, cond: () -> Boolean) {
        repeat(1200) {
            ShadowLooper.idleMainLooper()
            if (cond()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }
}

/*
 * Resolves the manifest's launcher activity through the package manager and starts it in
 * Robolectric. It then checks that the username, password and submit views are visible and shown,
 * and that the reset-password button has the same text colour as the title.
 */
package no.qualebex.collectorpro

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherActivityThroughAppShowsTheLoginForm() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single fails the test unless exactly one activity handles the launcher intent.
        val info = app.packageManager.queryIntentActivities(launcher, 0).single()
        // setup takes the activity through create, start and resume, so its layout is in place.
        val activity = Robolectric.buildActivity(
            Class.forName(info.activityInfo.name).asSubclass(Activity::class.java), launcher
        ).setup().get()

        val user = activity.findViewById<EditText>(R.id.loginUsername)
        val password = activity.findViewById<EditText>(R.id.loginPassword)
        val submit = activity.findViewById<Button>(R.id.loginSubmit)
        for (view in listOf(user, password, submit)) {
            assertEquals(View.VISIBLE, view.visibility)
            // isShown also needs every ancestor to be visible, which the visibility check alone
            // does not test.
            assertTrue(view.isShown)
        }
        assertTrue(submit.text.isNotEmpty())
        // The borderless "Forgot password?" is as readable on the dark screen as the title.
        assertEquals(activity.findViewById<TextView>(R.id.loginTitle).currentTextColor,
            activity.findViewById<Button>(R.id.resetPasswordButton).currentTextColor)
    }
}

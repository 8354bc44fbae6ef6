/*
 * Robolectric tests of HomeActivity and the settings screen for the user "driver", logged in fresh
 * before each test. home() builds the activity and empties Robolectric's queue of started
 * activities, so later reads of nextStartedActivity see only what the test's own taps started. The
 * tests check the grid buttons and their double-tap guard, the app bar icons driven by
 * RunTimeConfig flags and local broadcasts, the device report sent through a JobIntentService, and
 * the settings entries. Server-side effects are read back from MobileApiStub as JSON.
 */
package no.qualebex.collectorpro.login

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.widget.Toolbar
import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.widget.GridView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import java.time.Duration
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.TestSession
import no.qualebex.collectorpro.domain.SendUserDeviceDataJobIntentService
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.workday.GpsTrailService
import no.qualebex.collectorpro.ui.carlogin.CarLoginActivity
import no.qualebex.collectorpro.ui.dialogs.activitydialogs.LogOutActivityDialog
import no.qualebex.collectorpro.ui.home.HomeActivity
import no.qualebex.collectorpro.ui.preferences.PreferencesActivity
import no.qualebex.collectorpro.ui.preferences.PreferencesFragment
import no.qualebex.collectorpro.ui.registration.FormSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import stubs.mobileapi.MobileApiStub

/** Home grid and menu, settings and device info for a logged-in user of the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Set before logging in and before any activity is built, as LoginActivityTest also does
        // in its own setup.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("KEY_NEW_APP_DONT_ASK_AGAIN", true).commit()
        // Unlike the other login-based classes, this one logs in as driver, whose buttons and
        // company settings the assertions rely on.
        assertEquals(1, TestSession.login(ctx, "driver", "driver123"))
    }

    private fun home(): HomeActivity =
        Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { shadowOf(it).clearNextStartedActivities() }

    @Test
    fun gridShowsTheUsersButtonsAndOpensTheirScreens() {
        // Starts a FormSession for driver before Home is built.
        FormSession.start(ctx, "driver")
        val home = home()
        val grid = home.findViewById<GridView>(R.id.gridView1)
        // driver's buttons at the stand-in server: 1, 3, 4, 5, 6
        val labels = (0 until grid.adapter.count).map { grid.adapter.getView(it, null, grid)!!.findViewById<TextView>(R.id.cview_mainmenu_text).text.toString() }
        // Item ids are the button ids, in grid order.
        assertEquals(listOf(1, 3, 4, 5, 6), (0 until grid.adapter.count).map { grid.getItemIdAtPosition(it).toInt() })
        // The labels are the company's texts from the system sync.
        assertEquals(listOf("Registrering", "Bilinnlogging", "Aktivitet", "Arbeidsordrer", "Kart"), labels)

        // Moving the clock two seconds ahead keeps this first tap clear of the one-second guard,
        // so it is not dropped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        grid.performItemClick(null, 1, grid.getItemIdAtPosition(1))
        assertEquals(CarLoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // A second tap within a second is ignored.
        grid.performItemClick(null, 1, grid.getItemIdAtPosition(1))
        // Null because the ignored tap started nothing.
        assertNull(shadowOf(home).nextStartedActivity)

        shadowOf(home).clickMenuItem(R.id.action_settings)
        assertEquals(PreferencesActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun appBarIconsFollowTheStatesAndItsMenuOpensTheSystemSettings() {
        // An inspection running and a road-database update found, as the app records them.
        RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_RUNTIME).apply { setBoolean("isInspectionRunning", true); setBoolean("Update-NVDB_V2", true) }
        val home = home()
        val menu = home.findViewById<Toolbar>(R.id.my_toolbar).menu
        assertTrue(menu.findItem(R.id.action_inspections).isVisible)
        assertTrue(menu.findItem(R.id.action_nvdbupdate).isVisible)
        assertFalse(menu.findItem(R.id.action_activity).isVisible)
        // Checks which drawable resource the internet icon was made from, here the connected
        // state.
        assertEquals(R.drawable.gprs_ok, shadowOf(menu.findItem(R.id.action_internet).icon).createdFromResId)
        // The running inspection keeps its GPS trail going.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains the started-service queue until it hits null or finds the GPS trail service,
        // which the inspection flag made Home start.
        assertTrue(generateSequence { app.nextStartedService }.any { it.component?.className == GpsTrailService::class.java.name })
        // The road-location check finding no update hides its icon.
        LocalBroadcastManager.getInstance(ctx).sendBroadcastSync(Intent("no.qualebex.collectorpro.domain.roadlocation.action.noupdate"))
        assertFalse(menu.findItem(R.id.action_nvdbupdate).isVisible)

        shadowOf(home).clickMenuItem(R.id.action_internet)
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(home).nextStartedActivity.action)
        shadowOf(home).clickMenuItem(R.id.action_gps)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).nextStartedActivity.action)
    }

    @Test
    fun homeReportsTheDeviceOnFirstCreate() {
        // JobIntentService keeps the JobScheduler of the first test that enqueued work in a static map
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        home()
        // Job 1000 pending shows Home enqueued the device report on first create.
        assertNotNull(ctx.getSystemService(JobScheduler::class.java).getPendingJob(1000))
        val service = Robolectric.buildService(SendUserDeviceDataJobIntentService::class.java).create().get()
        SendUserDeviceDataJobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, Intent())
        val device = JSONObject(MobileApiStub.startDefault().query("deviceData")).getJSONObject(Auth(ctx).userId.toString())
        // The reported DeviceId must equal the id persisted in the persist-type RunTimeConfig.
        assertEquals(RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_PERSIST).getString("unique_device_id", ""), device.getString("DeviceId"))
        // The same build number appears in the settings version summary in the next test.
        assertEquals(374, device.getInt("AppVersion"))
    }

    @Test
    fun settingsShowTheVersionRoadMapAndAccountEntries() {
        val settings = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.fragment_preferences_container) as PreferencesFragment
        assertTrue(fragment.findPreference<Preference>("title")!!.summary.toString().endsWith("Build: 374"))
        // The log out entry opens the same LogOutActivityDialog that AccountJobsTest drives.
        fragment.findPreference<Preference>("pref_logout")!!.performClick()
        assertEquals(LogOutActivityDialog::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)

        // The company has the road map and coordinate type 1, so its sub-screen keeps the road-database download.
        fragment.findPreference<Preference>("pref_roadmap")!!.performClick()
        // Without running pending transactions the sub-screen fragment would not yet be attached
        // and findFragmentByTag would return null.
        settings.supportFragmentManager.executePendingTransactions()
        val roadMap = settings.supportFragmentManager.findFragmentByTag("pref_roadmap") as PreferenceFragmentCompat
        assertNotNull(roadMap.findPreference<Preference>("pref_road_db_download"))
    }
}

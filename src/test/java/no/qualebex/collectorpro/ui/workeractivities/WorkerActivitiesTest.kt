/*
 * Exercises the worker-activity screens against MobileApiStub, with the "field" user signed in and
 * RECORD_AUDIO granted before every test. Helpers build WorkerActivitiesActivity, pick a car and
 * an activity by position in its two auto-complete fields, and press start. Results are checked
 * twice: in the RunTimeConfig keys the app writes (isActivityStarted, ActivityId, ActivityWorkId
 * and others) and in the activity works the stub records. Server replies and dialogs come
 * asynchronously, so tests wait on them with StubSession.waitFor. postActivity posts straight to
 * the stub's Activity endpoint, acting as another device.
 */
package no.qualebex.collectorpro.ui.workeractivities

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.ui.dialogs.activitydialogs.ActivityShortcutActivityDialog
import no.qualebex.collectorpro.ui.home.HomeActivity
import no.qualebex.collectorpro.workday.StubSession
import org.junit.Assert.assertEquals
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

/** Worker activity start, voice message and stop, and shortcuts, against the stub's Activity/ POST. */
@RunWith(RobolectricTestRunner::class)
class WorkerActivitiesTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The app keeps activity state here as strings, so even flags are read with getString and
     * compared with "true" or "false".
     */
    private val rtc = RunTimeConfig(app, RunTimeConfig.CONFIG_TYPE_RUNTIME)
    private val stub = MobileApiStub.startDefault()
    /**
     * Set in setUp from the sign-in reply and compared with the UserId the stub records on a work.
     */
    private var userId = 0

    @Before
    fun setUp() {
        // signIn stores the session key, user id and company id in Auth, where the screens read
        // them.
        userId = StubSession.signIn(app, "field").getInt("UserId")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Parses the stub's activityWorks list and returns the first entry with this ActivityWorkId;
     * first throws when there is none.
     */
    private fun work(id: String): JsonObject = JsonParser.parseString(stub.query("activityWorks")).asJsonArray
        .map { it.asJsonObject }.first { it["ActivityWorkId"].asString == id }

    /**
     * Pre-order walk: the view itself, then each child's subtree in child order. views relies on
     * that order to tell the two auto-complete fields apart.
     */
    private fun allViews(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

    private inline fun <reified T : View> views(v: View): List<T> = allViews(v).filterIsInstance<T>()

    /**
     * Only a dialog still showing counts, so an older, dismissed one cannot satisfy a wait.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /**
     * With no intent given, a plain one for WorkerActivitiesActivity is used.
     */
    private fun open(intent: Intent? = null) =
        Robolectric.buildActivity(WorkerActivitiesActivity::class.java, intent ?: Intent(app, WorkerActivitiesActivity::class.java)).setup().get()

    /** Picks the [car]th vehicle and the [activity]th activity on the start form and presses start. */
    private fun start(car: Int, activity: Int): WorkerActivitiesActivity {
        val screen = open()
        // The first two AutoCompleteTextViews in layout order are taken as cars and activities;
        // destructuring throws if there are fewer.
        val (cars, activities) = views<AutoCompleteTextView>(screen.window.decorView)
        StubSession.waitFor("lists") { activities.adapter != null }
        // the car remembered from the last start narrows the drop-down to itself until its text is cleared
        cars.setText("")
        // The list counts as fully loaded only once it holds more than one car.
        StubSession.waitFor("all cars") { cars.adapter.count > 1 }
        // Calls the listener directly, with a new ListView over the field's adapter as parent and
        // car as position, so no drop-down has to open.
        cars.onItemClickListener.onItemClick(ListView(screen).apply { adapter = cars.adapter }, null, car, 0)
        activities.onItemClickListener.onItemClick(ListView(screen).apply { adapter = activities.adapter }, null, activity, 0)
        screen.findViewById<Button>(R.id.WAA_ID_BUTTON_START_ACTIVITY).performClick()
        return screen
    }

    private fun click(screen: Activity, id: Int) = screen.findViewById<Button>(id).performClick()

    @Test
    fun startSendVoiceMessageAndStopWithAmount() {
        // First car, first activity; the checks below expect ActivityId and ActivityVehicleId both
        // "1".
        val started = start(0, 0)
        StubSession.waitFor("start") { started.isFinishing }
        val workId = rtc.getString("ActivityWorkId", "")
        assertEquals(userId, work(workId)["UserId"].asInt)
        assertEquals(listOf("true", "1", "1", "true"), listOf("isActivityStarted", "ActivityId", "ActivityVehicleId", "ActivityShowAmount").map { rtc.getString(it, "") })
        val display = Robolectric.buildActivity(WorkerActivityDisplayActivity::class.java).setup().get()
        // The display shows the current-activity label followed by the activity id, here 1.
        assertEquals(app.getString(R.string.current_activity_) + "1", display.findViewById<TextView>(R.id.worker_activity_current).text.toString())

        val voice = open()
        click(voice, R.id.WAA_ID_BUTTON_VOICE_MESSAGE)
        // Writes 64 zero bytes at the path later returned as audioFileName, creating the
        // activities directory first.
        val recorded = File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "activities/1_1_1.wav").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        val request = shadowOf(voice).nextStartedActivityForResult
        assertEquals(VoiceMessageActivity::class.java.name, request.intent.component!!.className)
        // Handing the result back starts the voice upload.
        shadowOf(voice).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("audioFileName", recorded.path))
        StubSession.waitFor("voice upload") { dialog()?.let { shadowOf(it).message } == app.getString(R.string.voice_message_upload_successful) }
        // The uploaded file's name includes activity-<ActivityWorkId>.
        assertTrue(stub.query("uploads").contains("activity-$workId"))

        val stop = open()
        click(stop, R.id.WAA_ID_BUTTON_STOP_ACTIVITY_VIEW)
        // The stop form shows exactly one EditText, the amount; single throws otherwise.
        views<EditText>(stop.window.decorView).single().setText("12.5")
        click(stop, R.id.WAA_ID_BUTTON_STOP_ACTIVITY)
        StubSession.waitFor("stop") { stop.isFinishing }
        // With "-" as the default, the empty strings show these keys are set to "" rather than
        // removed; isActivityStarted becomes "false".
        assertEquals(listOf("false", "", ""), listOf("isActivityStarted", "ActivityId", "ActivityVehicleId").map { rtc.getString(it, "-") })
        assertTrue(work(workId)["Completed"].asBoolean)
        // A delta of 0.0 demands exactly 12.5.
        assertEquals(12.5, work(workId)["Amount"].asDouble, 0.0)
    }

    @Test
    fun shortcutsChosenInSettingsFillTheDisplayGridWhichChangesTheActivity() {
        val settings = Robolectric.buildActivity(ActivityShortcutActivityDialog::class.java).setup().get()
        val list = settings.findViewById<RecyclerView>(R.id.activity_shortcuts_list)
        StubSession.waitFor("activity list") { list.childCount >= 3 }
        // Rows 0 and 2 are ticked, and each row is marked pressed before its click.
        for (row in listOf(0, 2)) (list.getChildAt(row) as CheckedTextView).apply { isPressed = true; performClick() }
        click(settings, R.id.activityshortcut_select)
        // The saved list holds the ids of those two rows, joined by a comma.
        assertEquals("1,3", rtc.getString("activityShortcutList", ""))

        // Second car this time, so the vehicle carried over below is 2.
        val started = start(1, 0)
        StubSession.waitFor("start") { started.isFinishing }
        val first = rtc.getString("ActivityWorkId", "")
        val display = Robolectric.buildActivity(WorkerActivityDisplayActivity::class.java).setup().get()
        val grid = display.findViewById<GridView>(R.id.worker_activity_activity_list)
        // One grid cell per saved shortcut.
        StubSession.waitFor("shortcut grid") { grid.childCount == 2 }
        // Position 1 is the second shortcut, activity 3.
        grid.performItemClick(grid.getChildAt(1), 1, 1)
        val change = shadowOf(display).nextStartedActivity
        assertEquals(3, change.getIntExtra("NewActivityId", 0))

        // the current activity (with an amount) is stopped through the stop form, then the new one starts on the same vehicle and roder
        val changing = open(change)
        click(changing, R.id.WAA_ID_BUTTON_STOP_ACTIVITY)
        StubSession.waitFor("change") { changing.isFinishing }
        assertTrue(work(first)["Completed"].asBoolean)
        val second = work(rtc.getString("ActivityWorkId", ""))
        // The new work has ActivityId 3 and keeps VehicleId 2 and RoderId 1 from the first.
        assertEquals(listOf(3, 2, 1), listOf(second["ActivityId"].asInt, second["VehicleId"].asInt, second["RoderId"].asInt))
        assertEquals(listOf("3", "1"), listOf("ActivityId", "ActivityRoderId").map { rtc.getString(it, "") })
    }

    @Test
    fun aFailedShortcutListLoadClosesTheSettingsAndKeepsTheSavedShortcuts() {
        rtc.setString("activityShortcutList", "1,3")
        // A company id the stub does not serve makes the shortcut list request fail.
        Auth(app).companyId = 999
        val settings = Robolectric.buildActivity(ActivityShortcutActivityDialog::class.java).setup().get()
        StubSession.waitFor("error dialog") { dialog()?.let { shadowOf(it).message } == app.getString(R.string.server_error_msg) }
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StubSession.waitFor("settings closed") { settings.isFinishing }
        // The failure leaves the stored list untouched.
        assertEquals("1,3", rtc.getString("activityShortcutList", ""))
    }

    @Test
    fun vehicleInUseAsksFirstAndAnActivityStoppedElsewhereEndsAtHome() {
        // the leader works with vehicle 3
        val leader = StubSession.signIn(app, "leader").getString("Key")
        val field = StubSession.signIn(app, "field").getString("Key")
        // ActivityType "0" starts activity 2 for the leader on vehicle 3.
        postActivity(leader, "ActivityType" to "0", "ActivityId" to "2", "ActivityVehicleId" to "3", "ActivityRoderId" to "0")

        // The third car in the list is vehicle 3, the one the refusal message names.
        start(2, 1)
        StubSession.waitFor("in-use question") { dialog()?.let { shadowOf(it).message } == app.getString(R.string.vehicle_is_in_use) }
        // Agreeing to go on with a vehicle in use still ends in the server's refusal.
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StubSession.waitFor("refusal") { dialog()?.let { shadowOf(it).message } == app.getString(R.string.activity_start_unsuccessful) + "3" }
        // An empty string means the start was never recorded.
        assertEquals("", rtc.getString("isActivityStarted", ""))

        val started = start(0, 1)
        StubSession.waitFor("start") { started.isFinishing }
        // ActivityType "2" stops the field user's own work from outside, using the field user's
        // key.
        postActivity(field, "ActivityType" to "2", "ActivityWorkId" to rtc.getString("ActivityWorkId", ""))
        // Home finds the activity stopped elsewhere and logs the user out.
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        StubSession.waitFor("automatic logout") { dialog()?.let { shadowOf(it).message } == app.getString(R.string.automatically_logged_out) }
        assertEquals("false", rtc.getString("isActivityStarted", ""))
    }

    /** A start or stop made outside this device (the web portal or another phone). */
    private fun postActivity(key: String, vararg parts: Pair<String, String>) {
        // Each part opens with --boundary, and the body ends with --boundary--; the boundary must
        // not occur in any value.
        val boundary = "b0undary"
        val c = java.net.URL("https://api.example/MobileApi/Activity/").openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        c.outputStream.use { out ->
            for ((k, v) in listOf(*parts, "Key" to key)) out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n".toByteArray())
            out.write("--$boundary--\r\n".toByteArray())
        }
        // A Data.Status of 1 is expected from the stub for every post.
        assertEquals(1, org.json.JSONObject(c.inputStream.bufferedReader().readText()).getJSONObject("Data").getInt("Status"))
    }
}

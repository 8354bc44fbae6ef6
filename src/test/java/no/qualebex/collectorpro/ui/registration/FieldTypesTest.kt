package no.qualebex.collectorpro.ui.registration

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.TestSession
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.ui.registration.FormSession.buttons
import no.qualebex.collectorpro.ui.registration.FormSession.gps
import no.qualebex.collectorpro.ui.registration.FormSession.lastSaved
import no.qualebex.collectorpro.ui.registration.FormSession.open
import no.qualebex.collectorpro.ui.registration.FormSession.rows
import no.qualebex.collectorpro.ui.registration.FormSession.uploaded
import no.qualebex.collectorpro.ui.registration.FormSession.valueOf
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The field types of "Avviksregistrering" (form 100) and the start/stop "Timeføring" (form 7000),
 * each filled through its own view or helper screen, with the values the form saves and the rules behind them.
 */
@RunWith(RobolectricTestRunner::class)
class FieldTypesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val rtc get() = RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_RUNTIME)
    private val time = "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"

    @Before
    fun setUp() {
        FormSession.start(ctx)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps [button] of the form and returns the view of the helper screen it opened. */
    private fun AppCompatActivity.picker(button: View): View {
        button.performClick()
        idle()
        return (supportFragmentManager.fragments.last { it is DialogFragment } as DialogFragment).requireView()
    }

    private fun ListView.labels() = (0 until adapter.count).map {
        adapter.getView(it, null, this).let { v -> (v as? TextView ?: v.findViewById(R.id.cview_list_item_name)).text.toString() }
    }

    /** Taps the row of the helper screen's list that shows [label]. */
    private fun View.tap(label: String) {
        val list = findViewById<ListView>(R.id.listitemselector_list)
        val row = list.labels().indexOf(label).also { assertTrue("$label in ${list.labels()}", it >= 0) }
        list.performItemClick(null, row, list.adapter.getItemId(row))
        idle()
    }

    /** Sets the date/time helper screen's pickers and taps done. */
    private fun View.pick(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0) {
        findViewById<DatePicker>(R.id.DateTimePicker_date).updateDate(year, month, day)
        findViewById<TimePicker>(R.id.DateTimePicker_time).let { it.hour = hour; it.minute = minute }
        findViewById<Button>(R.id.datetime_btn_done).performClick()
        idle()
    }

    /** Form 100 with its required text and a GPS fix, submitted; the saved Data. */
    private fun submit(form: AppCompatActivity): JSONArray {
        form.findViewById<EditText>(1001).setText("Rekkverk skadet")
        gps(fix = true)
        buttons(form).getChildAt(1).performClick()
        return lastSaved().second
    }

    @Test
    fun listPickersSaveTheIdsOfTheChosenItems() {
        gps(fix = false)
        val form = open(0, "Registreringer", "Avviksregistrering", RegistrationActivity::class.java)
        // Checklist: the ticked items' ids, comma-separated; the button counts them.
        form.picker(form.findViewById(1007)).run { tap("Skiltet"); tap("Varslet"); findViewById<Button>(R.id.checklist_select).performClick() }
        assertEquals("2", form.findViewById<Button>(1007).text.toString())
        // Dropdown: the tapped item replaces the company's default; the list holds only the items the role is restricted to.
        form.picker(form.findViewById(1004)).run {
            assertEquals(listOf("Hull i vegen", "Skadet skilt"), findViewById<ListView>(R.id.listitemselector_list).labels())
            tap("Skadet skilt")
        }
        assertEquals("Skadet skilt", form.findViewById<Button>(1004).text.toString())
        // Double dropdown: the second list holds the children of the first list's choice.
        form.picker(form.findViewById(2000001005)).tap("Større skade")
        form.picker(form.findViewById(1005)).run {
            assertEquals(listOf("Hull", "Utglidning"), findViewById<ListView>(R.id.listitemselector_list).labels())
            tap("Utglidning")
        }
        // Radio list: every item is answered yes or no before the screen takes the answers.
        form.picker(form.findViewById(1006)).run {
            val rows = rows(findViewById(R.id.radioList))
            fun answer(row: Int, yes: Boolean) = rows[row].findViewById<RadioButton>(if (yes) R.id.rbYes else R.id.rbNo)
                .run { isPressed = true; performClick(); isPressed = false }
            answer(0, true); answer(1, false)
            findViewById<Button>(R.id.btnSelectRadio).performClick()
            assertEquals(ctx.getString(R.string.all_questions_must_be_answered), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
            answer(2, true)
            findViewById<Button>(R.id.btnSelectRadio).performClick()
        }
        idle()
        assertEquals(ctx.getString(R.string.all_selected), form.findViewById<Button>(1006).text.toString())

        val data = submit(form)
        assertEquals("13,15", data.valueOf(1007))
        assertEquals("2", data.valueOf(1004))
        assertEquals("7011,7015", data.valueOf(1005))
        assertEquals("10,12", data.valueOf(1006))
        // The display-only text area (no default text) and the line separator save empty values.
        assertEquals("", data.valueOf(1002))
        assertEquals("", data.valueOf(1012))
    }

    @Test
    fun dateTimeAndRangePickersSaveLocalIsoTimes() {
        gps(fix = false)
        val form = open(0, "Registreringer", "Avviksregistrering", RegistrationActivity::class.java)
        // Date and time (format 0): the picked minute, seconds 0.
        form.picker(form.findViewById(1010)).pick(2026, 2, 5, 14, 30)
        assertEquals("05-03-2026 14:30", form.findViewById<Button>(1010).text.toString())
        // Range of dates (format 1): "to" opens only once "from" is set; the value is "from,to".
        val to = form.findViewById<Button>(2000001011)
        assertFalse(to.isEnabled)
        form.picker(form.findViewById(1011)).pick(2026, 2, 1)
        assertTrue(to.isEnabled)
        form.picker(to).pick(2026, 2, 9)
        assertEquals("01-03-2026", form.findViewById<Button>(1011).text.toString())
        assertEquals("09-03-2026", to.text.toString())

        val data = submit(form)
        assertEquals("2026-03-05T14:30:00", data.valueOf(1010))
        assertTrue(data.valueOf(1011), Regex("2026-03-01T.{8},2026-03-09T.{8}").matches(data.valueOf(1011)))
    }

    /** The time log drives the start/stop registration: checked in and saved it is started, opened again it goes on, paused, resumed and stopped it ends. */
    @Test
    fun timeLogWithAPauseCarriesTheStartStopRegistration() {
        var form = open(5, "Sjekklister", "Timeføring", RegistrationActivity::class.java)
        form.findViewById<Button>(R.id.df_btn_start).performClick()
        buttons(form).getChildAt(0).performClick()
        val (guid, started) = lastSaved()
        assertEquals(1, JSONObject(started.valueOf(7002)).getInt("S"))
        assertEquals(guid, rtc.getString("StartStopFunctionGuid", ""))

        form = open(5, "Sjekklister", "Timeføring", RegistrationActivity::class.java)
        val pause = form.findViewById<Button>(R.id.df_btn_pause_start_stop)
        pause.performClick()
        assertEquals(ctx.getString(R.string.resume), pause.text.toString())
        pause.performClick()
        form.findViewById<Button>(R.id.df_btn_stop).performClick()
        // The finished pause is listed with its length.
        val pauses = rows(form.findViewById(R.id.pause_time_list))
        assertEquals(1, pauses.size)
        assertEquals("0H : 0M", ((pauses[0] as ViewGroup).getChildAt(0) as TextView).text.toString())
        buttons(form).getChildAt(0).performClick()

        val (again, data) = lastSaved()
        assertEquals(guid, again)
        JSONObject(data.valueOf(7002)).run {
            assertEquals(Auth(ctx).userId, getInt("USR"))
            assertEquals(2, getInt("S"))
            assertTrue(toString(), getString("CIN").matches(Regex(time)) && getString("COUT").matches(Regex(time)))
            getJSONArray("P").let { assertEquals(1, it.length()); assertTrue(it.toString(), it.getJSONObject(0).run { getString("PST").matches(Regex(time)) && getString("PET").matches(Regex(time)) }) }
        }
        assertFalse(rtc.getBoolean("StartStopFunctionStarted", true))
        TestSession.awaitUntil { uploaded(guid) != null }
    }

    /** The number field's rules (a character limit, then digits with one decimal sign, saved with "."), the text area's default text, and the project remembered for the function's next registration. */
    @Test
    fun numberRulesDefaultTextAndTheRememberedProject() {
        TestSession.awaitUntil { rtc.getBoolean("hasProject", false) }
        var form = open(5, "Sjekklister", "Timeføring", RegistrationActivity::class.java)
        form.picker(form.findViewById(PROJECT)).tap("Rv4 Gjøvik")
        val km = form.findViewById<EditText>(7003).apply { setText("12,5x-3") }
        assertEquals("12,5", km.text.toString())
        assertEquals("Stemple inn ved oppmøte", form.findViewById<TextView>(7001).text.toString())
        form.findViewById<Button>(R.id.df_btn_start).performClick()
        form.findViewById<Button>(R.id.df_btn_stop).performClick()
        buttons(form).getChildAt(0).performClick()

        val (guid, data) = lastSaved()
        assertEquals("12.5", data.valueOf(7003))
        assertEquals("Stemple inn ved oppmøte", data.valueOf(7001))
        DatabaseHelper.getInstance(ctx).myWritableDatabase.rawQuery("SELECT Project FROM FunctionData WHERE Guid = ?", arrayOf(guid))
            .use { assertTrue(it.moveToFirst()); assertEquals(12, it.getInt(0)) }
        // The next registration is a new one, on the same project.
        form = open(5, "Sjekklister", "Timeføring", RegistrationActivity::class.java)
        assertEquals("Rv4 Gjøvik", form.findViewById<Button>(PROJECT).text.toString())
        assertEquals("", form.findViewById<EditText>(7003).text.toString())
        assertEquals(View.VISIBLE, form.findViewById<Button>(R.id.df_btn_start).visibility)
    }

    /** The history button lists the form's earlier registrations; the one picked opens with its values, and its save updates that row. */
    @Test
    fun historyEditsTheEarlierStartStopRegistration() {
        var form = open(5, "Sjekklister", "Timeføring", RegistrationActivity::class.java)
        form.findViewById<EditText>(7003).setText("5")
        form.findViewById<Button>(R.id.df_btn_start).performClick()
        form.findViewById<Button>(R.id.df_btn_stop).performClick()
        buttons(form).getChildAt(0).performClick()
        val guid = lastSaved().first

        form = open(5, "Sjekklister", "Timeføring", RegistrationActivity::class.java)
        form.findViewById<Button>(R.id.btn_reg_history).performClick()
        idle()
        val list = (form.supportFragmentManager.fragments.last { it is DialogFragment } as DialogFragment).requireView().findViewById<ListView>(R.id.listView)
        assertEquals(1, list.adapter.count)
        val preview = list.adapter.getView(0, null, list).findViewById<TextView>(R.id.txtPreview).text.toString()
        assertTrue(preview, preview.startsWith("Start\t: ") && "\nPause\t: 0H : 0M\nTime\t: 0H : 0M" in preview)
        list.performItemClick(null, 0, list.adapter.getItemId(0))
        val history = Robolectric.buildActivity(RegistrationActivity::class.java, FormSession.next(form, RegistrationActivity::class.java)).setup().get()
        assertEquals("5", history.findViewById<EditText>(7003).text.toString())
        assertEquals(View.GONE, history.findViewById<Button>(R.id.btn_reg_history).visibility)
        history.findViewById<EditText>(7003).setText("7")
        buttons(history).getChildAt(0).performClick()

        val (again, data) = lastSaved()
        assertEquals(guid, again)
        assertEquals("7", data.valueOf(7003))
        assertEquals(2, JSONObject(data.valueOf(7002)).getInt("S"))
        DatabaseHelper.getInstance(ctx).myWritableDatabase.rawQuery("SELECT COUNT(*) FROM FunctionData", null)
            .use { it.moveToFirst(); assertEquals(1, it.getInt(0)) }
        assertFalse(rtc.getBoolean("StartStopFunctionStarted", true))
    }

    private companion object {
        /** The view id the project system field takes. */
        const val PROJECT = 2147483646
    }
}

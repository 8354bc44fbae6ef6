package no.qualebex.collectorpro.ui.registration

import android.content.Context
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.login.Session
import no.qualebex.collectorpro.ui.functionlist.CategoryListActivity
import no.qualebex.collectorpro.ui.functionlist.FunctionsTypeNameActivity
import no.qualebex.collectorpro.ui.home.HomeActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import stubs.mobileapi.MobileApiStub

/** J9-J11 and J30: forms built from the stand-in server's metadata, filled in, saved and uploaded. */
@RunWith(RobolectricTestRunner::class)
class FormsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val db get() = DatabaseHelper.getInstance(ctx).myWritableDatabase

    @Before
    fun setUp() {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("KEY_NEW_APP_DONT_ASK_AGAIN", true).commit()
        FormSession.start(ctx)
    }

    /** Home grid [button] -> categories -> functions -> the form of [function], as the user taps through. */
    private fun <T : RegistrationActivity> open(button: Int, category: String, function: String, expected: Class<T>): T {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        shadowOf(home).clearNextStartedActivities()
        val grid = home.findViewById<GridView>(R.id.gridView1)
        val position = (0 until grid.adapter.count).first { grid.getItemIdAtPosition(it).toInt() == button }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        grid.performItemClick(null, position, grid.getItemIdAtPosition(position))
        val categories = Robolectric.buildActivity(CategoryListActivity::class.java, FormSession.next(home, CategoryListActivity::class.java)).setup().get()
        val list = categories.findViewById<ListView>(R.id.common_listview)
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as android.database.Cursor).getString(1) == category }
        list.performItemClick(null, row, list.adapter.getItemId(row))
        val functions = Robolectric.buildActivity(FunctionsTypeNameActivity::class.java, FormSession.next(categories, FunctionsTypeNameActivity::class.java)).setup().get()
        val recycler = functions.findViewById<RecyclerView>(R.id.function_type_recycler_view)
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 1920)
        (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { v -> v.findViewById<android.widget.TextView>(R.id.cview_list_item_name).text == function }.performClick()
        return Robolectric.buildActivity(expected, FormSession.next(functions, expected)).setup().get()
    }

    /** Guid and Data of the last saved FunctionData row. */
    private fun lastSaved(): Pair<String, JSONArray> = db.rawQuery("SELECT Guid, Data FROM FunctionData ORDER BY _id DESC", null)
        .use { assertTrue(it.moveToFirst()); it.getString(0) to JSONArray(it.getString(1)) }

    private fun JSONArray.valueOf(dataFieldId: Int): String =
        (0 until length()).map { getJSONObject(it) }.first { it.getInt("DataFieldId") == dataFieldId }.getString("Value")

    private fun uploaded(guid: String): JSONObject? = JSONArray(MobileApiStub.startDefault().query("functionData")).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.optString("Guid") == guid }
    }

    @Test
    fun fillInAndSaveFormFromHome() {
        val form = open(1, "Registreringer", "Avviksregistrering", RegistrationActivity::class.java)
        form.findViewById<EditText>(1001).setText("Hull ved bussholdeplass")
        val submit = form.findViewById<LinearLayout>(R.id.formListLayout).let { it.getChildAt(it.childCount - 1) as LinearLayout }.getChildAt(1) as Button
        submit.performClick()
        // No GPS fix yet: the user saves without a position.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        val (guid, data) = lastSaved()
        assertEquals("Hull ved bussholdeplass", data.valueOf(1001))
        assertTrue(form.isFinishing)
        Session.waitFor("upload") { uploaded(guid) != null }
    }
}

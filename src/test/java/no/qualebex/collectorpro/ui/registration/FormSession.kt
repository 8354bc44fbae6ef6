package no.qualebex.collectorpro.ui.registration

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import java.net.URL
import java.util.zip.ZipInputStream
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.TestSession
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.UpdateExecuter
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.ui.functionlist.CategoryListActivity
import no.qualebex.collectorpro.ui.functionlist.FunctionsTypeNameActivity
import no.qualebex.collectorpro.ui.login.LoginActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A seed user (the field user unless named) logged in at the stand-in server with its form
 * metadata and permissions: the metadata zip of sync/download goes through the app's table
 * updaters (DownloadManager's transfer is the system's), the permissions through the login screen's
 * own permission sync.
 */
object FormSession {

    fun start(ctx: Context, user: String = "field") {
        // The app has run this version before, so the login screen does not force a reset.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("lastVersionIsMinimum390", true)
            .putBoolean("KEY_NEW_APP_DONT_ASK_AGAIN", true).commit()
        assertEquals(1, TestSession.login(ctx, user))
        val zip = ZipInputStream(URL("https://sync.example/MobileApi/sync/download?key=${Auth(ctx).sesKey}&version=-1").openStream())
        zip.nextEntry
        val metadata = JSONObject(zip.readBytes().toString(Charsets.UTF_8))
        val tables = metadata.getJSONArray("Data")
        for (i in 0 until tables.length()) {
            val table = tables.getJSONObject(i)
            val update = Class.forName("no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables." + table.getString("Table"))
            UpdateExecuter(update.newInstance() as UpdateExecuter.IUpdate, ctx).executeUpdate(table.getString("TableData"))
        }
        RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_RUNTIME).setInt("MetaVersion", metadata.getInt("Version"))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        TestSession.awaitUntil { login.permissionSync.hasInitSetup(RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_RUNTIME)) }
        DatabaseHelper.getInstance(ctx).myWritableDatabase.delete("FunctionData", null, null)
        shadowOf(login).clearNextStartedActivities()
    }

    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val db get() = DatabaseHelper.getInstance(ctx).myWritableDatabase

    /** The device's GPS: location permission granted, the provider on, and [fix] sent to every listener. */
    fun gps(fix: Boolean) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        if (fix) shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 59.91; longitude = 10.75; accuracy = 5f; speed = 1.5f; bearing = 90f; time = System.currentTimeMillis()
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Home grid [funcType] (its tap's intent; Home itself is covered by the login area's tests) ->
     * categories -> functions -> the form of [function], as the user taps through.
     */
    fun <T : AppCompatActivity> open(funcType: Int, category: String, function: String, expected: Class<T>): T {
        val home = Intent(ctx, CategoryListActivity::class.java).putExtra("funcType", funcType)
        val categories = Robolectric.buildActivity(CategoryListActivity::class.java, home).setup().get()
        val list = categories.findViewById<ListView>(R.id.common_listview)
        val names = (0 until list.adapter.count).map { (list.adapter.getItem(it) as Cursor).let { c -> c.getString(c.getColumnIndexOrThrow("Name")) } }
        val row = names.indexOf(category).also { assertTrue("$category in $names", it >= 0) }
        list.performItemClick(null, row, list.adapter.getItemId(row))
        val functions = Robolectric.buildActivity(FunctionsTypeNameActivity::class.java, next(categories, FunctionsTypeNameActivity::class.java)).setup().get()
        val recycler = functions.findViewById<RecyclerView>(R.id.function_type_recycler_view)
        // A category with a single function opens it at once; otherwise the user taps its row.
        recycler.adapter?.let {
            val rows = rows(recycler)
            val texts = rows.map { it.findViewById<TextView>(R.id.cview_list_item_name).text.toString() }
            rows[texts.indexOf(function).also { assertTrue("$function in $texts", it >= 0) }].performClick()
        }
        return Robolectric.buildActivity(expected, next(functions, expected)).setup().get()
    }

    /** The rows of [list], laid out on a phone-sized screen as the user sees them. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.AT_MOST))
        list.layout(0, 0, 480, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Guid and Data of the last saved FunctionData row. */
    fun lastSaved(): Pair<String, JSONArray> = db.rawQuery("SELECT Guid, Data FROM FunctionData ORDER BY _id DESC", null)
        .use { assertTrue(it.moveToFirst()); it.getString(0) to JSONArray(it.getString(1)) }

    fun JSONArray.valueOf(dataFieldId: Int): String =
        (0 until length()).map { getJSONObject(it) }.first { it.getInt("DataFieldId") == dataFieldId }.getString("Value")

    fun uploaded(guid: String): JSONObject? = JSONArray(TestSession.stub.query("functionData")).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.optString("Guid") == guid }
    }

    /** The row of submit buttons under a form's fields. */
    fun buttons(form: Activity): LinearLayout =
        form.findViewById<LinearLayout>(R.id.formListLayout).let { it.getChildAt(it.childCount - 1) as LinearLayout }

    /** The next activity of class [expected] that [from] started (the login screen's later start of Home is passed over). */
    fun next(from: AppCompatActivity, expected: Class<*>): Intent {
        TestSession.awaitUntil { shadowOf(from).peekNextStartedActivity() != null }
        while (true) {
            val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("${expected.name} not started")
            if (intent.component?.className == expected.name) return intent
        }
    }
}

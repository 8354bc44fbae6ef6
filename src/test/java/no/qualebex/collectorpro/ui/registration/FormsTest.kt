package no.qualebex.collectorpro.ui.registration

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.hardware.Camera
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import java.io.ByteArrayOutputStream
import java.io.File
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.workday.GpsTrailService
import no.qualebex.collectorpro.ui.datafields.subactivities.camera.CameraActivity
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.TestSession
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

/** J9-J11 and J30: forms built from the stand-in server's metadata, filled in, saved and uploaded. */
@RunWith(RobolectricTestRunner::class)
class FormsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val db get() = DatabaseHelper.getInstance(ctx).myWritableDatabase

    @Before
    fun setUp() {
        FormSession.start(ctx)
    }

    /** Home grid [button] -> categories -> functions -> the form of [function], as the user taps through. */
    private fun <T : androidx.appcompat.app.AppCompatActivity> open(button: Int, category: String, function: String, expected: Class<T>): T {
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

    private fun uploaded(guid: String): JSONObject? = JSONArray(TestSession.stub.query("functionData")).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.optString("Guid") == guid }
    }

    @Test
    fun fillInAndSaveFormFromHome() {
        val form = open(1, "Registreringer", "Avviksregistrering", RegistrationActivity::class.java)
        form.findViewById<EditText>(1001).setText("Hull ved bussholdeplass")
        buttons(form).getChildAt(1).performClick()
        // No GPS fix yet: the user saves without a position.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        val (guid, data) = lastSaved()
        assertEquals("Hull ved bussholdeplass", data.valueOf(1001))
        assertTrue(form.isFinishing)
        TestSession.awaitUntil { uploaded(guid) != null }
    }

    private fun buttons(form: Activity): LinearLayout =
        form.findViewById<LinearLayout>(R.id.formListLayout).let { it.getChildAt(it.childCount - 1) as LinearLayout }

    @Test
    fun quickRegistrationSavesEachPictureAndReopensTheCamera() {
        val quick = open(2, "Registreringer", "Hurtigregistrering", QuickRegistrationActivity::class.java)
        quick.findViewById<EditText>(2002).setText("Grøft tett")
        buttons(quick).getChildAt(0).performClick()
        val cameraIntent = shadowOf(quick).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, cameraIntent.intent.component!!.className)
        val camera = Robolectric.buildActivity(CameraActivity::class.java, cameraIntent.intent).setup().get()
        // The camera hardware delivers a JPEG to the activity's picture callback.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        (CameraActivity::class.java.getDeclaredField("mPicture").apply { isAccessible = true }.get(camera) as Camera.PictureCallback)
            .onPictureTaken(jpeg, null)
        TestSession.awaitUntil { camera.isFinishing }
        val photo = shadowOf(camera).resultIntent.getStringExtra("photoFileName")!!
        shadowOf(quick).receiveResult(cameraIntent.intent, Activity.RESULT_OK, shadowOf(camera).resultIntent)

        val (guid, data) = lastSaved()
        assertEquals(photo, data.valueOf(2001))
        assertEquals("Grøft tett", data.valueOf(2002))
        assertTrue(File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$guid/$photo").length() > 0)
        // The next registration starts at once with the camera open under a new guid.
        val next = shadowOf(quick).nextStartedActivityForResult.intent
        assertEquals(CameraActivity::class.java.name, next.component!!.className)
        assertTrue(next.getStringExtra("registrationId") != guid)
        TestSession.awaitUntil { uploaded(guid) != null }
    }

    @Test
    fun inspectionStartAndStopWriteTheTrailFromPlayedFixes() {
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val form = open(8, "Inspeksjon", "Vegkontroll", InspectionActivity::class.java)
        buttons(form).getChildAt(0).performClick()
        val rtc = RunTimeConfig(ctx, 0)
        assertTrue(rtc.getBoolean("isInspectionRunning", false))
        val guid = rtc.getStringg("RunningInspectionGuid", "")
        val serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(GpsTrailService::class.java.name, serviceIntent.component!!.className)
        val service = Robolectric.buildService(GpsTrailService::class.java, serviceIntent).create().startCommand(0, 1).get()
        shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 59.91; longitude = 10.75; accuracy = 5f; speed = 1.5f; bearing = 90f; time = System.currentTimeMillis()
        })
        val trail = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "gpstrail/$guid").listFiles()!!.single()
        assertTrue(trail.readText(), trail.readText().startsWith("59.91,10.75,1.5,90.0,"))

        // Home opens the running inspection straight away; its button now stops it.
        val running = Robolectric.buildActivity(InspectionActivity::class.java, form.intent).setup().get()
        (buttons(running).getChildAt(0) as Button).also { assertEquals(ctx.getString(R.string.stop), it.text.toString()) }.performClick()
        assertTrue(!rtc.getBoolean("isInspectionRunning", false))
        service.onDestroy()
        db.rawQuery("SELECT Start, End FROM FunctionData WHERE Guid=?", arrayOf(guid)).use {
            assertTrue(it.moveToFirst()); assertTrue(it.getString(0) != null || it.getString(1) != null)
        }
        TestSession.awaitUntil { uploaded(guid) != null }
    }
}

/*
 * Drives the registration, quick-registration and inspection screens under Robolectric, each test
 * going through the same steps. It opens a form through FormSession and types into fields found by
 * numeric view ids. It presses a button chosen by its position in the form's button bar. It then
 * reads the newest FunctionData row back with lastSaved and waits until the upload for that row's
 * guid appears. GPS is switched off while a form opens and on just before the button press.
 * Inspections also share RunTimeConfig keys (RunningInspectionGuid, isInspectionRunning,
 * GpsTrailServiceStartTime) with GpsTrailService, which the tests build and drive by hand.
 */
package no.qualebex.collectorpro.ui.registration

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Environment
import java.io.ByteArrayOutputStream
import java.io.File
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.workday.GpsTrailService
import no.qualebex.collectorpro.ui.datafields.subactivities.camera.CameraActivity
import android.widget.Button
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.TestSession
import no.qualebex.collectorpro.ui.registration.FormSession.buttons
import no.qualebex.collectorpro.ui.registration.FormSession.gps
import no.qualebex.collectorpro.ui.registration.FormSession.lastSaved
import no.qualebex.collectorpro.ui.registration.FormSession.open
import no.qualebex.collectorpro.ui.registration.FormSession.uploaded
import no.qualebex.collectorpro.ui.registration.FormSession.valueOf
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
import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.telephony.TelephonyManager
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import org.json.JSONArray
import org.junit.Assert.assertFalse

/** Forms built from the stand-in server's metadata, filled in, saved and uploaded. */
@RunWith(RobolectricTestRunner::class)
class FormsTest {
    /**
     * The one application context, handed to FormSession, DatabaseHelper and RunTimeConfig alike,
     * so all of them see the same preferences and database.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use asks DatabaseHelper for the writable
     * database again.
     */
    private val db get() = DatabaseHelper.getInstance(ctx).myWritableDatabase

    @Before
    fun setUp() {
        // Runs before every test, so open, gps, lastSaved and uploaded have a session to act on.
        // The required-field test expects zero FunctionData rows after its refused save, so each
        // test must begin with that table empty.
        FormSession.start(ctx)
    }

    @Test
    fun fillInAndSaveFormFromHome() {
        // The form opens without a fix; the fix is switched on only right before the click, so the
        // save is the step that sees it.
        gps(fix = false)
        // Entry 0 of Home's list, group "Registreringer", form "Avviksregistrering"; open returns
        // the RegistrationActivity it built.
        val form = open(0, "Registreringer", "Avviksregistrering", RegistrationActivity::class.java)
        // View 1001 is the Beskrivelse field, the one the next test shows to be required.
        form.findViewById<EditText>(1001).setText("Hull ved bussholdeplass")
        gps(fix = true)
        // Button 1 saves and closes, so the form is finishing afterwards; button 0 saves and keeps
        // the form open, as the next test shows.
        buttons(form).getChildAt(1).performClick()
        // lastSaved gives the newest saved row as its guid and its data-field list; valueOf picks
        // a field's value by its DataFieldId.
        val (guid, data) = lastSaved()
        assertEquals("Hull ved bussholdeplass", data.valueOf(1001))
        assertEquals("1", data.valueOf(1004)) // the company's default
        assertTrue(form.isFinishing)
        // The upload runs in the background, so the test polls until the server side holds a
        // record under this guid.
        TestSession.awaitUntil { uploaded(guid) != null }
    }

    /** Submit's rules on form 100: a required field stops the save, Akutt's condition shows its explanation, and "submit & retain" keeps the form open, reset, for the next one. */
    @Test
    fun requiredFieldsConditionAndRetain() {
        gps(fix = false)
        val form = open(0, "Registreringer", "Avviksregistrering", RegistrationActivity::class.java)
        gps(fix = true)
        buttons(form).getChildAt(1).performClick()
        // The refused save names each missing label after "Fields not filled in:", one per line;
        // here only Beskrivelse is missing.
        assertEquals("Fields not filled in:\nBeskrivelse", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // Nothing is written when a required field is empty.
        assertEquals(0L, android.database.DatabaseUtils.queryNumEntries(db, "FunctionData"))
        val explanation = form.findViewById<EditText>(1020)
        // Field 1020 stays hidden until checkbox 1003 is ticked.
        assertTrue(!explanation.isShown)
        form.findViewById<android.widget.CheckBox>(1003).performClick()
        assertTrue(explanation.isShown)
        form.findViewById<EditText>(1001).setText("Sprekk")
        // Button 0 is "submit & retain".
        buttons(form).getChildAt(0).performClick()
        val (guid, data) = lastSaved()
        // A ticked checkbox is saved as the string "1".
        assertEquals("1", data.valueOf(1003))
        assertTrue(!form.isFinishing)
        // The retained form is reset: the text is cleared, and the unticked checkbox hides the
        // explanation again.
        assertEquals("", form.findViewById<EditText>(1001).text.toString())
        assertTrue(!explanation.isShown)
        TestSession.awaitUntil { uploaded(guid) != null }
    }

    @Test
    fun quickRegistrationSavesEachPictureAndReopensTheCamera() {
        gps(fix = false)
        // Entry 2 of Home's list opens Hurtigregistrering.
        val quick = open(2, "Registreringer", "Hurtigregistrering", QuickRegistrationActivity::class.java)
        quick.findViewById<EditText>(2002).setText("Grøft tett")
        // Empties the started-activity list, so the search below sees only the activities launched
        // by this click.
        shadowOf(quick).clearNextStartedActivities()
        gps(fix = true)
        buttons(quick).getChildAt(0).performClick()
        // generateSequence drains the started-for-result list until CameraActivity turns up; a
        // null ends the sequence, and first then throws, failing the test.
        val cameraIntent = generateSequence { shadowOf(quick).nextStartedActivityForResult }
            .first { it.intent.component!!.className == CameraActivity::class.java.name }
        // Built from the captured intent, so the camera gets the extras the quick form sent.
        val camera = Robolectric.buildActivity(CameraActivity::class.java, cameraIntent.intent).setup().get()
        // The camera hardware delivers a JPEG to the activity's picture callback.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        (CameraActivity::class.java.getDeclaredField("mPicture").apply { isAccessible = true }.get(camera) as Camera.PictureCallback)
            .onPictureTaken(jpeg, null)
        // Saving the JPEG finishes asynchronously; the camera finishes only after that.
        TestSession.awaitUntil { camera.isFinishing }
        // The camera's result names the picture file it wrote.
        val photo = shadowOf(camera).resultIntent.getStringExtra("photoFileName")!!
        // Returning that result to the quick form is what triggers its save.
        shadowOf(quick).receiveResult(cameraIntent.intent, Activity.RESULT_OK, shadowOf(camera).resultIntent)

        // The new row holds the photo's file name in field 2001 and the typed text in 2002.
        val (guid, data) = lastSaved()
        assertEquals(photo, data.valueOf(2001))
        assertEquals("Grøft tett", data.valueOf(2002))
        // The picture sits under Pictures/<guid>/<photo> and is not empty.
        assertTrue(File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$guid/$photo").length() > 0)
        // The next registration starts at once with the camera open under a new guid.
        val next = shadowOf(quick).nextStartedActivityForResult.intent
        // Without any further click, a new camera request follows the save.
        assertEquals(CameraActivity::class.java.name, next.component!!.className)
        // Its registrationId differs from the saved row's guid.
        assertTrue(next.getStringExtra("registrationId") != guid)
        TestSession.awaitUntil { uploaded(guid) != null }
    }

    /** Opens the inspection from Home with a fix, fills its text and starts it; gives the form and the inspection's guid. */
    private fun startInspection(): Pair<InspectionActivity, String> {
        // GPS stays off while the form opens and is turned on before start, as in the registration
        // tests.
        gps(fix = false)
        val form = open(1, "Inspeksjon", "Vegkontroll", InspectionActivity::class.java)
        // Field 3002 is the inspection's text field.
        form.findViewById<EditText>(3002).setText("E6 nord")
        gps(fix = true)
        // Clears the started-services list, so a caller can take GpsTrailService's intent as the
        // next started service.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices()
        buttons(form).getChildAt(0).performClick()
        // The running inspection's guid is read from runtime config; the empty default is returned
        // if none was stored.
        return form to RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_RUNTIME).getString("RunningInspectionGuid", "")
    }

    @Test
    fun anInspectionStartedPastTheNoFixQuestionIsStoredAsAnInspection() {
        gps(fix = false)
        val form = open(1, "Inspeksjon", "Vegkontroll", InspectionActivity::class.java)
        form.findViewById<EditText>(3002).setText("E6 nord")
        // No fix at this point, so pressing start raises a question dialog instead of starting.
        buttons(form).getChildAt(0).performClick()
        // The negative answer goes on without a fix, per the test's name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        // The dialog's handler runs from the main looper, so the looper is idled before the row is
        // read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        val (guid, _) = lastSaved()
        // The row is stored with FunctionType 1, which this test takes to mean an inspection.
        assertEquals(1L, android.database.DatabaseUtils.longForQuery(db, "SELECT FunctionType FROM FunctionData WHERE Guid = ?", arrayOf(guid)))
    }

    @Test
    fun inspectionStartAndStopWriteTheTrailFromSimulatedFixes() {
        val (form, guid) = startInspection()
        val rtc = RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        assertTrue(rtc.getBoolean("isInspectionRunning", false))
        // Because startInspection cleared the list, the next started service is the one its start
        // launched.
        val serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(GpsTrailService::class.java.name, serviceIntent.component!!.className)
        // The service is taken through create and onStartCommand (flags 0, startId 1) by hand.
        val service = Robolectric.buildService(GpsTrailService::class.java, serviceIntent).create().startCommand(0, 1).get()
        gps(fix = true)
        // The trail lives in Documents/gpstrail/<guid>; single fails unless exactly one file is
        // there.
        val trail = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "gpstrail/$guid").listFiles()!!.single()
        // The assertion message is the whole file text, so a failure shows what was written.
        assertTrue(trail.readText(), trail.readText().startsWith("59.91,10.75,1.5,90.0,"))

        // Home opens the running inspection straight away; its button now stops it.
        val running = Robolectric.buildActivity(InspectionActivity::class.java, form.intent).setup().get()
        gps(fix = true)
        (buttons(running).getChildAt(0) as Button).also { assertEquals(ctx.getString(R.string.stop), it.text.toString()) }.performClick()
        assertTrue(!rtc.getBoolean("isInspectionRunning", false))
        service.onDestroy()
        // Once stopped, the row has both its Start and its End.
        db.rawQuery("SELECT Start, End FROM FunctionData WHERE Guid=?", arrayOf(guid)).use {
            assertTrue(it.moveToFirst()); assertTrue(it.getString(0) != null && it.getString(1) != null)
        }
        TestSession.awaitUntil { uploaded(guid) != null }
    }

    /**
     * GpsTrailService's rules: a fix worse than 200 m writes a marker instead of a position; a stopped service renames
     * its file `.upload` and queues it (type 4) without a fast network, or hands it to the uploader with one; 48 hours
     * after the start the inspection stops itself, saved and uploaded, and no longer counts as running.
     */
    @Test
    fun gpsTrailMarksInaccurateFixesQueuesItsFilesAndStopsAfter48Hours() {
        val (_, guid) = startInspection()
        val rtc = RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        // Waits for the start's upload before any trail work begins.
        TestSession.awaitUntil { uploaded(guid) != null }
        // The GPS delivers a fix after its interval and distance: each one comes 20 s later, 100 m further north.
        var north = 59.91
        var at = System.currentTimeMillis()
        // Each call moves the clock and the fix time 20 s ahead and the latitude 0.001° north. It
        // sets elapsedRealtimeNanos from the advanced clock, sends the location through the shadow
        // LocationManager, then calls gps(fix = false).
        fun fix(accuracy: Float = 5f) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
            north += 0.001; at += 20_000
            shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = north; longitude = 10.75; this.accuracy = accuracy; time = at; elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            })
            gps(fix = false)
        }
        // First service instance, startId 1; kept as a controller so it can be destroyed later.
        val first = Robolectric.buildService(GpsTrailService::class.java).create().startCommand(0, 1)
        // An accuracy of 500 m is past the 200 m limit, so this fix becomes a marker line.
        fix(accuracy = 500f)
        fix()
        val dir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "gpstrail/$guid")
        val lines = dir.listFiles()!!.single().readLines()
        // One line per fix: the marker, then a position.
        assertEquals(2, lines.size)
        // The position line uses north's value after two calls, 59.91 plus 0.002; the existing
        // start line counts for nothing here, since only two lines are present.
        assertTrue(lines[0].startsWith("#OUT_OF_MIN_ACCURACY,") && lines[1].startsWith("$north,10.75,0.0,0.0,"))

        // Cellular on GPRS is no fast network: the system stops the service, the file waits in the queue.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val phone = shadowOf(ctx.getSystemService(TelephonyManager::class.java)).apply { setDataNetworkType(TelephonyManager.NETWORK_TYPE_GPRS) }
        // Destroying the service is the stop that renames its file and queues it.
        first.destroy()
        // Only the renamed file is left, ending in .txt.upload.
        assertTrue(dir.list()!!.single().endsWith(".txt.upload"))
        db.rawQuery("SELECT message FROM queue WHERE type=4 AND ref=?", arrayOf(guid)).use {
            assertTrue(it.moveToFirst()); assertEquals("GpsTrailService: No fast internet connection", it.getString(0))
        }

        // Restarted on a fast network, the trail reaches its 48 hours (the start time it stored) at the next fix.
        phone.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        // Second instance, startId 2, started while the network is LTE.
        val restarted = Robolectric.buildService(GpsTrailService::class.java).create().startCommand(0, 2)
        fix()
        // The stored start time is rewritten 48 h back (48 × 3,600,000 = 172,800,000 ms) in the
        // dd-MM-yyyy HH:mm:ss form, so the next fix sees the limit reached.
        rtc.setString("GpsTrailServiceStartTime", SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Date(Date().time - 48 * 3_600_000L)))
        fix()
        // The service stopped itself rather than being destroyed by the test.
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf)
        assertFalse(rtc.getBoolean("isInspectionRunning", true))
        // The End written at the stop is what the uploaded EndDate must match.
        val end = db.rawQuery("SELECT End FROM FunctionData WHERE Guid=?", arrayOf(guid)).use { it.moveToFirst(); it.getString(0) }
        TestSession.awaitUntil { uploaded(guid)?.optString("EndDate") == end }
        // Destroying the restarted instance sends its own trail file as well.
        restarted.destroy()
        // Filters the server's uploads down to gpstrail entries for this guid.
        fun trails() = JSONArray(TestSession.stub.query("uploads")).let { a -> (0 until a.length()).map { a.getJSONObject(it) }.filter { it.getString("Kind") == "gpstrail" && it.getString("Guid") == guid } }
        // Both files reach the server (the queued one with the stop's upload), named as a stopped trail's.
        TestSession.awaitUntil { trails().size == 2 }
        // Both entries end in .stopped and point at data field 3001.
        assertTrue(trails().all { it.getString("FileName").endsWith(".stopped") && it.getJSONObject("Data").getInt("DataFieldId") == 3001 })
    }
}

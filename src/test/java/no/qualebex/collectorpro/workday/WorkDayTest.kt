/*
 * Tests the work day and its trips. setUp starts Firebase and FormSession, grants fine location
 * and inserts a work order whose FunctionData row holds the factory's position and fence in field
 * 8000. startDay presses workday_start on WorkOrderActivity, then builds TripLocationService by
 * hand. fix feeds GPS locations through the shadow LocationManager, each 10 s after the last, and
 * the service reacts to them. Trips are stored as Formid 410 rows under the work order's guid:
 * trips reads them locally and uploadedTrip reads them as sent to the stub. State such as
 * DayStarted, TripStarted, TripCount and deliveryDone is checked in RunTimeConfig.
 */
package no.qualebex.collectorpro.workday

import android.Manifest
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.Button
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.TestSession
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.workday.TripLocationService
import no.qualebex.collectorpro.domain.workday.WorkDayTracking
import no.qualebex.collectorpro.ui.dialogs.activitydialogs.AddNewTripActivityDialog
import no.qualebex.collectorpro.ui.registration.FormSession
import no.qualebex.collectorpro.ui.workorder.WorkOrderActivity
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
import java.util.UUID

/** The work day started and stopped from a work order's work-day buttons, and the trips TripLocationService makes from GPS fixes. */
@RunWith(RobolectricTestRunner::class)
class WorkDayTest {

    private val app = RuntimeEnvironment.getApplication()
    private val rtc = RunTimeConfig(app, RunTimeConfig.CONFIG_TYPE_RUNTIME)
    /**
     * JUnit 4 makes a new instance for each test, so each test gets its own work-order guid.
     */
    private val guid = UUID.randomUUID().toString()
    /**
     * The fix clock; each fix moves it on by 10,000 ms.
     */
    private var time = System.currentTimeMillis()

    @Before
    fun setUp() {
        StubSession.firebase(app)
        FormSession.start(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A downloaded work order whose factory (no integration) stands 100 m-fenced at 59.95, 10.85.
        val db = DatabaseHelper.getInstance(app).myWritableDatabase
        // A #%#-separated value ending in a JSON array: a DataType 7 entry with the factory's Lat,
        // Lon and 100 m fence (Inf), and a DataType 9 entry flagging a factory without
        // integration.
        val factory = "1#%#2#%#21#%#303#%#fabrikk#%#Alna#%#" + JSONArray().put(JSONObject("""{"DataType":7,"Lat":59.95,"Lon":10.85,"Inf":100}"""))
            .put(JSONObject("""{"DataType":9,"NoIntegrationFactory":true}"""))
        // The work order listed under this guid.
        db.insert("WorkOrders", null, ContentValues().apply {
            put("UniqueId", guid); put("Title", "Asfalt"); put("FunctionTypeId", 4); put("Status", 50); put("CreatedDate", "2026-12-17T07:00:00")
        })
        // The work order's form data: field 8000 holds the factory value, and field 4013 holds a
        // position string.
        db.insert("FunctionData", null, ContentValues().apply {
            put("Guid", guid); put("FunctionTypeId", 4); put("Formid", 400); put("FunctionType", 3); put("CurrentStatus", 50)
            put("IndexNo", 0); put("Uploaded", 1); put("Priority", 0); put("Preview", "Asfalt"); put("Project", 0)
            put("SaveTime", "2026-12-17 07:00:00")
            put("Data", JSONArray().put(JSONObject().put("DataFieldId", 8000).put("DataFieldTypeId", 21).put("Value", factory))
                .put(JSONObject().put("DataFieldId", 4013).put("DataFieldTypeId", 3).put("Value", "59.9139,10.7522,0.0,0.0,")).toString())
        })
    }

    /**
     * Each call builds a fresh WorkOrderActivity for the guid, with the day-start and day-end
     * statuses passed as extras.
     */
    private fun workOrder() = Robolectric.buildActivity(WorkOrderActivity::class.java, Intent(app, WorkOrderActivity::class.java)
        .putExtra("formId", 400).putExtra("funcNameId", 4).putExtra("functionName", "Asfaltarbeid").putExtra("guid", guid)
        .putExtra("isAddNew", false).putExtra("DayStartStatus", 65).putExtra("DayEndStatus", 100)).setup().get()

    /** Starts the day from the work order and the tracking service it asks for. */
    private fun startDay(): TripLocationService {
        val form = workOrder()
        form.findViewById<Button>(R.id.workday_start).performClick()
        // Drains the started services until TripLocationService; first throws if it never started.
        assertEquals(TripLocationService::class.java.name, generateSequence { shadowOf(app).nextStartedService }
            .first { it.component!!.className == TripLocationService::class.java.name }.component!!.className)
        // Empties the started-activity list, so later checks see only activities started after the
        // day began.
        while (shadowOf(app).nextStartedActivity != null) continue
        // The service is created and started by hand; the test's fixes reach it through
        // LocationManager.
        return Robolectric.buildService(TripLocationService::class.java).create().startCommand(0, 1).get()
    }

    private fun fix(lat: Double, lon: Double) {
        // elapsedRealtimeNanos is the same time converted to nanoseconds, e.g. 10,000 ms gives
        // 10,000,000,000 ns.
        time += 10_000
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; this.time = this@WorkDayTest.time; elapsedRealtimeNanos = this@WorkDayTest.time * 1_000_000; accuracy = 5f })
        // The condition is already true; the call is made for waitFor's looper run, so the fix's
        // handlers run before the next step.
        StubSession.waitFor("fix handled") { true }
    }

    /**
     * Finds the stub's functionData entry for this guid, then its FormId 410 data set, and parses
     * the first DataFieldData Value as JSON; it returns null when either is missing.
     */
    private fun uploadedTrip(): JSONObject? = JSONArray(TestSession.stub.query("functionData")).let { all ->
        (0 until all.length()).map { all.getJSONObject(it) }.firstOrNull { it.optString("Guid") == guid }?.getJSONArray("DataSet")
            ?.let { sets -> (0 until sets.length()).map { sets.getJSONObject(it) }.firstOrNull { it.getInt("FormId") == 410 } }
            ?.let { JSONObject(it.getJSONArray("DataFieldData").getJSONObject(0).getString("Value")) }
    }

    /**
     * Reads every local Formid 410 row for this guid and parses the Value of each row's first data
     * field.
     */
    private fun trips() = DatabaseHelper.getInstance(app).myWritableDatabase
        .rawQuery("SELECT Data FROM FunctionData WHERE Guid = ? AND Formid = 410", arrayOf(guid)).use { c ->
            generateSequence { if (c.moveToNext()) JSONObject(JSONArray(c.getString(0)).getJSONObject(0).getString("Value")) else null }.toList()
        }

    @Test
    fun dayStartsTripAtFactoryExitDeliversAtVehicleEndsAtFactoryAndStops() {
        startDay()
        assertTrue(rtc.getBoolean("DayStarted", false))
        assertEquals(guid, rtc.getString("DayWorkOrderId", ""))
        // The factory location is copied from the work order when the day starts.
        assertTrue(rtc.getString("FactoryLocation", "").contains("59.95"))

        fix(59.95, 10.85)   // at the factory; the closest vehicle (AB 12345 at 59.91, 10.76) is looked up
        // The key is spelled closetVehicleId as stored.
        StubSession.waitFor("closest vehicle") { rtc.getInt("closetVehicleId", 0) == 1 }
        fix(59.95, 10.868)  // 1 km out of the factory's inner fence: the trip starts
        assertTrue(rtc.getBoolean("TripStarted", false))
        // Starting the trip writes one trip row with TripStart filled.
        assertTrue(trips().single().getString("TripStart").isNotEmpty())
        // The started trip is uploaded and marked first: rows are marked by their SaveTime's second, so an end saved
        // within the same second as the start would be marked with it and never sent.
        StubSession.waitFor("trip start upload") { DatabaseHelper.getInstance(app).myWritableDatabase
            .rawQuery("SELECT Uploaded FROM FunctionData WHERE Guid = ? AND Formid = 410", arrayOf(guid)).use { it.moveToFirst() && it.getInt(0) == 1 } }
        fix(59.9101, 10.7601) // at the vehicle: delivered
        assertTrue(rtc.getBoolean("deliveryDone", false))
        // 0.0001° east of the factory, a few metres, well inside its 100 m fence.
        fix(59.95, 10.8501) // back inside the factory fence: the trip ends
        assertFalse(rtc.getBoolean("TripStarted", true))
        // Ending the trip counts it once.
        assertEquals(1, rtc.getInt("TripCount", 0))
        assertTrue(trips().single().getString("TripEnd").isNotEmpty())

        // the trip row reaches the server with the work order
        StubSession.waitFor("trip upload") { uploadedTrip()?.optString("TripEnd").isNullOrEmpty() == false }

        // A new work-order screen, now opened while the day is running.
        val form = workOrder()
        form.findViewById<Button>(R.id.workday_pause).performClick()
        // Pause and resume toggle the isInspectionPaused flag.
        assertTrue(rtc.getBoolean("isInspectionPaused", false))
        form.findViewById<Button>(R.id.workday_resume).performClick()
        assertFalse(rtc.getBoolean("isInspectionPaused", true))
        form.findViewById<Button>(R.id.workday_stop).performClick()
        // the dialog's button reaches its listener through a message on the main looper
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(rtc.getBoolean("DayStarted", true))
        assertEquals("", rtc.getString("DayWorkOrderId", "-"))
        // Stopping the day also stops the tracking service.
        assertEquals(TripLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun aTripEndsAtTheFactoryOnlyAfterADeliveryAndTheDayEndsOnlyFromItsWorkOrderEndingItsTrip() {
        // WorkDayTracking is built on the service's own uploader and then called directly.
        val tracking = WorkDayTracking(app, startDay().workOrderUploader)
        fix(59.95, 10.85)
        fix(59.95, 10.868)
        assertTrue(rtc.getBoolean("TripStarted", false))
        fix(59.95, 10.8501) // back inside the factory fence with no delivery, long before the minimum trip time
        assertTrue(rtc.getBoolean("TripStarted", false))
        // After a restart the open trip, whose end is still empty, is taken up again.
        rtc.setBoolean("TripStarted", false)
        tracking.checkAndStartTrip()
        assertTrue(rtc.getBoolean("TripStarted", false))

        // A day cannot be ended from a work order other than its own: endDay returns false and the
        // day keeps running.
        assertFalse(tracking.endDay(UUID.randomUUID().toString()))
        assertTrue(rtc.getBoolean("DayStarted", false))
        // Ending from its own work order also closes the open trip, which then counts once.
        assertTrue(tracking.endDay(guid))
        assertFalse(rtc.getBoolean("TripStarted", true))
        assertEquals(1, rtc.getInt("TripCount", 0))
        assertTrue(trips().single().getString("TripEnd").isNotEmpty())
    }

    @Test
    fun noTripStartsWithoutAFactoryVisitAndAVehicleWithoutTripAsksForOne() {
        startDay()
        fix(59.95, 10.868)  // near the factory but never inside its fence
        assertFalse(rtc.getBoolean("TripStarted", false))
        // The nearest-vehicle lookup runs even when no factory was visited.
        StubSession.waitFor("closest vehicle") { rtc.getInt("closetVehicleId", 0) == 1 }

        fix(59.9101, 10.7601) // at a vehicle with no trip running: asks once to add one
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(AddNewTripActivityDialog::class.java.name, ask.component!!.className)
        // The question carries the trip form id 410.
        assertEquals(410, ask.getIntExtra("formId", 0))
        fix(59.9102, 10.7602)
        // A second fix at the vehicle does not ask again.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component!!.className == AddNewTripActivityDialog::class.java.name })

        val dialog = Robolectric.buildActivity(AddNewTripActivityDialog::class.java, ask).setup().get()
        dialog.findViewById<Button>(R.id.add_new_trp).performClick()
        val form = shadowOf(dialog).nextStartedActivity
        assertEquals(WorkOrderActivity::class.java.name, form.component!!.className)
        // Adding a trip opens the work order as a subform with StartTheTrip set.
        assertTrue(form.getBooleanExtra("StartTheTrip", false) && form.getBooleanExtra("isSubform", false))
    }
}

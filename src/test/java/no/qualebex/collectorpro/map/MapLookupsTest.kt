/*
 * Checks the map screen's lookup search and the screens that build and edit lookups, for a seeded
 * user, by what ends up in the Room lookup and map-data tables. Each test starts with both tables
 * emptied. It then either seeds a lookup and lets MapActivity search from a simulated GPS fix, or
 * walks the category, function, data-field and criteria screens, passing from one to the next
 * through FormSession's started intents. Saves and searches finish off the test thread, so results
 * are polled with SeedUserSession.waitFor and not asserted at once.
 */
package no.qualebex.collectorpro.map

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.database.Cursor
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ScrollView
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.room.FzAppDatabase
import no.qualebex.collectorpro.domain.model.fzappdb.room.enteties.DataLookup
import no.qualebex.collectorpro.domain.model.fzappdb.room.enteties.MapData
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.roaddb.SeedUserSession
import no.qualebex.collectorpro.ui.map.MapActivity
import no.qualebex.collectorpro.ui.map.lookups.LookupListActivity
import no.qualebex.collectorpro.ui.map.lookups.SearchCategoryListActivity
import no.qualebex.collectorpro.ui.map.lookups.SearchCriteriaActivity
import no.qualebex.collectorpro.ui.map.lookups.SearchDatafieldActivity
import no.qualebex.collectorpro.ui.map.lookups.SearchFunctionsTypeNameActivity
import no.qualebex.collectorpro.ui.registration.FormSession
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
import org.robolectric.shadows.ShadowToast

/** Map search and map lookups (Room), and the lookup criteria rules. */
@RunWith(RobolectricTestRunner::class)
class MapLookupsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * One database instance per application, so rows outlive a test unless setUp deletes them.
     */
    private val room = FzAppDatabase.getInstance(app)
    /**
     * One thread is enough: enabledLookups submits a single query and blocks on get() until it
     * returns.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Assigned in setUp; its userId is the owner key for every lookup inserted and queried here.
     */
    private lateinit var auth: Auth

    @Before
    fun setUp() {
        auth = SeedUserSession.signIn(app)
        // Clears both tables so lookups or markers from earlier tests cannot break the single()
        // and size checks below.
        runBlocking { room.dataLookupDao().deleteAll(); room.mapDataDao().deleteAll() }
    }

    /** Room refuses its blocking queries on the main thread, which the test runs on. */
    private fun enabledLookups(): List<DataLookup> =
        worker.submit<List<DataLookup>> {
            // get() blocks the test thread, and an exception thrown by the query comes back
            // wrapped in an ExecutionException.
            room.dataLookupDao().getEnabledDataLookupsForUser(auth.userId)
        }.get()

    /**
     * setup() takes the activity through create, start and resume, so the views are filled from
     * the extras before it is returned.
     */
    private fun criteriaScreen(extras: Bundle): SearchCriteriaActivity =
        Robolectric.buildActivity(SearchCriteriaActivity::class.java,
            Intent(app, SearchCriteriaActivity::class.java).putExtras(extras)).setup().get()

    /**
     * dataFields is cut from the criteria's own FieldData array, so the two extras always agree;
     * for example, criteria with "FieldData":[] gives dataFields "[]".
     */
    private fun lookup(description: String, funcType: Int, funcNameId: Int, criteria: String) = Bundle().apply {
        putInt("funcNameId", funcNameId); putInt("funcType", funcType)
        putString("dataFields", JSONObject(criteria).getJSONArray("FieldData").toString())
        putString(SearchCriteriaActivity.DESCRIPTION_ARG, description)
        putString(SearchCriteriaActivity.CRITERIA_ARG, criteria)
    }

    @Test
    fun mapSearchReplacesStoredMapDataAndDrawsMarkers() {
        runBlocking {
            // A lookup with no field data and a search radius of 10; enabledLookups().single()
            // finds it next, so the user's enabled-lookup query returns it.
            room.dataLookupDao().insert(DataLookup(auth.userId, "Registreringer", 0, 1,
                """{"FieldData":[],"Statuses":"","SearchRadius":10,"DateRange":0}""", 1))
        }
        // Room fills in the id on insert, so it is only known after reading the row back.
        val lookupId = enabledLookups().single().id!!
        runBlocking {
            // An earlier search result tied to this lookup; the asserts below require it to be
            // gone after the new search, so a search replaces the stored rows and does not add to
            // them.
            room.mapDataDao().insertMultiple(listOf(
                MapData(1, "earlier-search", lookupId, 1, "Lars", "2026-01-01", 1, 0, 59.0, 10.0, null, 10, 1, 1)))
        }
        // Without the permission and an enabled GPS provider, the simulated fix below would not
        // reach the activity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        val map = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        // The stored marker is drawn once the map is handed over, before any location exists: the
        // wait below sees exactly one entry.
        map.onMapReady(MapStandIn.create())
        SeedUserSession.waitFor("the stored marker") { map.lookupMarkerList.size == 1 }
        // This fix is what starts a fresh search for the enabled lookup.
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 59.91; longitude = 10.75; time = System.currentTimeMillis()
        })

        // Guid of a row that the server's seed data returns for this search.
        val seeded = "5b0f1c2e-2222-4d11-8c00-000000000900"
        SeedUserSession.waitFor("the search result") { map.lookupMarkerList.values.any { it.guid == seeded } }
        val stored = runBlocking { room.mapDataDao().getMapDataForLookups() }
        assertFalse(stored.any { it.guid == "earlier-search" })
        // Markers and stored rows must name the same guids, so the map is redrawn from the newly
        // stored results.
        assertEquals(stored.map { it.guid }.toSet(), map.lookupMarkerList.values.map { it.guid }.toSet())
        val marker = map.lookupMarkerList.values.first { it.guid == seeded }.marker
        // The marker sits on the result's own coordinates, 59.9127 and 10.7461, not on the device
        // fix 59.91 and 10.75; the 1e-9 tolerance allows no rounding.
        assertEquals(59.9127, marker.position.latitude, 1e-9)
        assertEquals(10.7461, marker.position.longitude, 1e-9)
    }

    /** Taps the row named [name] on a Search* list screen and opens the screen that the tap starts. */
    private fun <T : AppCompatActivity> pick(from: AppCompatActivity, name: String, next: Class<T>): T {
        val list = from.findViewById<ListView>(R.id.common_listview)
        // Each adapter item is a Cursor moved to that row, read by its Name column; first() throws
        // NoSuchElementException when no row has that name.
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Cursor).let { c -> c.getString(c.getColumnIndexOrThrow("Name")) } == name }
        // The row's view is built here with getView because the list is never laid out.
        list.performItemClick(list.adapter.getView(row, null, list), row, list.adapter.getItemId(row))
        // FormSession.next gives the intent that the tap started for the class next, so the next
        // screen gets the same extras the app would pass.
        return Robolectric.buildActivity(next, FormSession.next(from, next)).setup().get()
    }

    @Test
    fun addedLookupIsStoredAndTheListShowsAndTogglesIt() {
        // Must run before the list screen is built, so the screens can be followed through
        // FormSession.next.
        FormSession.start(app)
        val list = Robolectric.buildActivity(LookupListActivity::class.java).setup().get()
        list.findViewById<View>(R.id.add_lookup_button).performClick()
        // The add button opens a choice dialog, and its first item leads on to the category list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val categories = Robolectric.buildActivity(SearchCategoryListActivity::class.java,
            FormSession.next(list, SearchCategoryListActivity::class.java)).setup().get()
        val functions = pick(categories, "Registreringer", SearchFunctionsTypeNameActivity::class.java)
        val fields = pick(functions, "Avviksregistrering", SearchDatafieldActivity::class.java)
        // The text field's view id is its DataFieldId: 1001 comes back below as
        // {"DataFieldId":1001,"Value":"Hull"}.
        fields.findViewById<EditText>(1001).setText("Hull")
        // The form is the content view's ScrollView child, and its last child is the button that
        // goes on to the criteria screen.
        val form = (fields.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView).getChildAt(0) as ViewGroup
        form.getChildAt(form.childCount - 1).performClick()
        val toCriteria = FormSession.next(fields, SearchCriteriaActivity::class.java)
        val screen = Robolectric.buildActivity(SearchCriteriaActivity::class.java, toCriteria).setup().get()
        screen.findViewById<EditText>(R.id.editTextSearchCriteriaDescription).setText("Hull i vegen")
        // Spinner positions are not the saved values: radius position 1 is stored as 25 and date
        // range position 4 as 8, as asserted below.
        screen.findViewById<Spinner>(R.id.spinnerSearchCriteriaSearchRadius).setSelection(1)
        screen.findViewById<Spinner>(R.id.spinnerSearchCriteriaDateRange).setSelection(4)
        // The statuses come from the function's workflow, picked in its dialog.
        screen.findViewById<Button>(R.id.btnSearchCriteriaStatus).performClick()
        // Runs the pending fragment transaction, so the status dialog has a view to search.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = screen.supportFragmentManager.findFragmentByTag("Status List Dialog Fragment")!!.requireView()
        val statusList = dialog.findViewById<ListView>(R.id.status_list)
        // Only one status, Registrert, belongs to the chosen function's workflow.
        assertEquals(listOf("Registrert"), (0 until statusList.count).map { (statusList.getItemAtPosition(it) as Cursor).getString(0) })
        // Picking it is saved as Statuses "10".
        statusList.performItemClick(null, 0, statusList.getItemIdAtPosition(0))
        dialog.findViewById<Button>(R.id.select_statuses_button).performClick()
        screen.findViewById<Button>(R.id.btnSearchCriteriaSave).performClick()
        // Hands the criteria screen's result code back to the fields screen, which then finishes.
        shadowOf(fields).receiveResult(toCriteria, shadowOf(screen).resultCode, null)
        assertTrue(fields.isFinishing)

        // The lookup is written after the screens close, so it is polled.
        SeedUserSession.waitFor("the lookup") { enabledLookups().isNotEmpty() }
        val stored = enabledLookups().single()
        assertEquals(listOf("Hull i vegen", 0, 1), listOf(stored.description, stored.functionType, stored.functionTypeId))
        val criteria = JSONObject(stored.criteria)
        val fieldData = criteria.getJSONArray("FieldData")
        assertEquals(listOf(25, 8, "10", """{"DataFieldId":1001,"Value":"Hull"}"""), listOf(criteria.getInt("SearchRadius"),
            criteria.getInt("DateRange"), criteria.getString("Statuses"), fieldData.getJSONObject(0).toString()))
        // Fields left unset (the other text field, check box, list choices) are not sent.
        assertFalse((0 until fieldData.length()).any { fieldData.getJSONObject(it).getInt("DataFieldId") in setOf(1003, 1004, 1006, 1020) })

        SeedUserSession.waitFor("the list") { list.findViewById<RecyclerView>(R.id.lookup_list).adapter!!.itemCount == 1 }
        // Switching the lookup off drops it from the enabled-only query, which is what the wait
        // checks.
        list.onEnabledToggle(stored, false)
        SeedUserSession.waitFor("the lookup to be switched off") { enabledLookups().isEmpty() }
    }

    @Test
    fun editedCriteriaReplaceTheLookupInPlaceAndIncompleteOnesAreNotSaved() {
        // DateRange 0 with explicit FromDate and ToDate: a fixed date span and not a relative
        // range.
        val fixedRange = """{"FieldData":[],"Statuses":"10","SearchRadius":10,"DateRange":0,""" +
            """"FromDate":"2026-12-01T00:00:00","ToDate":"2026-12-10T00:00:00"}"""
        runBlocking { room.dataLookupDao().insert(DataLookup(auth.userId, "Desember", 0, 1, fixedRange, 1)) }
        val id = enabledLookups().single().id!!
        // With the editing flag and the stored id, saving updates that row; id equality is
        // asserted after the save.
        val screen = criteriaScreen(lookup("Desember", 0, 1, fixedRange).apply {
            putBoolean(SearchCriteriaActivity.IS_EDITING_ARG, true); putInt(SearchCriteriaActivity.LOOKUP_ID_ARG, id)
        })
        val description = screen.findViewById<EditText>(R.id.editTextSearchCriteriaDescription)
        val save = screen.findViewById<Button>(R.id.btnSearchCriteriaSave)
        assertEquals("Desember", description.text.toString())
        // A fixed From/To span is shown as spinner item id 6.
        assertEquals(6L, screen.findViewById<Spinner>(R.id.spinnerSearchCriteriaDateRange).selectedItemId)

        // An empty description is refused with a toast and nothing is saved.
        description.setText("")
        save.performClick()
        assertEquals(app.getString(R.string.search_title_empty), ShadowToast.getTextOfLatestToast())
        description.setText("Desember, alle")
        // Clearing the statuses is refused the same way; after both refusals the screen stays
        // open.
        screen.onStatusesSelected("")
        save.performClick()
        assertEquals(app.getString(R.string.search_status_empty), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        screen.onStatusesSelected("10,30")
        // Radius position 2 is stored as 50.
        screen.findViewById<Spinner>(R.id.spinnerSearchCriteriaSearchRadius).setSelection(2)
        save.performClick()
        SeedUserSession.waitFor("the edited lookup") { enabledLookups().single().description == "Desember, alle" }
        val edited = enabledLookups().single()
        val criteria = JSONObject(edited.criteria)
        // The same id shows the edit replaced the row in place.
        assertEquals(id, edited.id)
        // The date span is kept as it was: DateRange stays 0 and FromDate is unchanged.
        assertEquals(listOf(50, 0, "10,30", "2026-12-01T00:00:00"), listOf(criteria.getInt("SearchRadius"),
            criteria.getInt("DateRange"), criteria.getString("Statuses"), criteria.getString("FromDate")))
        assertTrue(screen.isFinishing)
    }
}

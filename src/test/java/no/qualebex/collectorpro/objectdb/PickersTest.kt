/*
 * Checks the two data-field pickers by opening each with the extras a data field sends and reading
 * the result it finishes with. The road-object picker finds objects near the GPS position held in
 * the runtime config. The object-database picker lists objects of a database downloaded first
 * through the menu. Both go through pickFirst, which waits for rows, lays the list out, taps the
 * first row and returns the result intent.
 */
package no.qualebex.collectorpro.objectdb

import android.app.Activity
import android.content.Intent
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.objectdb.ObjectDatabase
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.roaddb.SeedUserSession
import no.qualebex.collectorpro.roaddb.FetchingDownloadManager
import no.qualebex.collectorpro.ui.datafields.subactivities.`object`.ObjectDbSelectorActivity
import no.qualebex.collectorpro.ui.datafields.subactivities.nvdb.NvdbObjectSelectorActivity
import no.qualebex.collectorpro.ui.objectdb.ObjectDbMenuActivity
import no.qualebex.collectorpro.workorder.WorkOrderSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The data fields' pickers: road objects near the stored GPS position, and objects of the downloaded object database. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FetchingDownloadManager::class])
class PickersTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Closes any database left open, so the picker reads what this test downloads.
        ObjectDatabase.closeDb()
        SeedUserSession.signIn(app)
    }

    /** Lays the list out and taps its first row; returns the result the picker finished with. */
    private fun pickFirst(activity: Activity, list: RecyclerView): Intent {
        SeedUserSession.waitFor("the picker's list") { (list.adapter?.itemCount ?: 0) > 0 }
        // Without a measure and layout pass the RecyclerView has no child views, and getChildAt(0)
        // would return null.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.getChildAt(0).performClick()
        // The tap must finish the picker with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent
    }

    @Test
    fun roadObjectPickerReturnsTheObjectChosenNearTheStoredPosition() {
        // The position is read as strings from these runtime keys.
        RunTimeConfig(app, RunTimeConfig.CONFIG_TYPE_RUNTIME).apply { setString("GpsFiledLat", "59.9139"); setString("GpsFiledLng", "10.7522") }
        val intent = Intent(app, NvdbObjectSelectorActivity::class.java).putExtra("dfId", 7).putExtra("dataFieldTitle", "Skilt")
        val picker = Robolectric.buildActivity(NvdbObjectSelectorActivity::class.java, intent).setup().get()

        val result = pickFirst(picker, picker.findViewById(R.id.object_list))
        // Type 33 marks a road-object value, and dfId is the one passed in.
        assertEquals(33, result.getIntExtra("type", 0))
        assertEquals(7, result.getIntExtra("dfId", 0))
        val value = JSONObject(result.getStringExtra("value")!!)
        assertEquals(78001, value.getInt("Id"))
        // The Url is the object's id appended to a fixed relative path.
        assertEquals("nvdbobject/object/78001", value.getString("Url"))
        assertEquals(95, value.getInt("TypeId"))
        assertEquals("Skiltpunkt", value.getString("TypeName"))
    }

    @Test
    fun objectDatabasePickerReturnsTheChosenObjectOfTheDownloadedDatabase() {
        // The login screen's system and permission syncs create and fill ObjectPermission (read access to collection 1's types).
        WorkOrderSession(app)
        val menu = Robolectric.buildActivity(ObjectDbMenuActivity::class.java).setup().get()
        val button = menu.findViewById<Button>(R.id.btnDownload).apply { performClick() }
        SeedUserSession.waitFor("the object database") { button.isEnabled }

        // objectDbId 1 selects the downloaded database whose objects are listed.
        val intent = Intent(app, ObjectDbSelectorActivity::class.java).putExtra("dfId", 8).putExtra("objectDbId", 1)
        val picker = Robolectric.buildActivity(ObjectDbSelectorActivity::class.java, intent).setup().get()

        val result = pickFirst(picker, picker.findViewById(R.id.object_list))
        // Type 21 marks an object-database value, returned in the select extra.
        assertEquals(21, result.getIntExtra("type", 0))
        assertEquals(8, result.getIntExtra("dfId", 0))
        // database#collection#type#object#icon#name#location (a mast has no factory location).
        assertEquals("1#%#1#%#11#%#101#%#mast#%#Mast Storgata 1 (ny)#%#[]", result.getStringExtra("select"))
    }
}

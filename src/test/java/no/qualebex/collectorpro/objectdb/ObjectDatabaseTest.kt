/*
 * Checks the object database's full download, its incremental update from stored sync versions,
 * and the change records the DAO applies. Downloads are carried out by the FetchingDownloadManager
 * shadow. setUp closes any open ObjectDatabase, so each test opens it again from what was
 * downloaded. The menu's download button is disabled while a job runs, so its return to enabled is
 * what the tests wait on before reading rows through text.
 */
package no.qualebex.collectorpro.objectdb

import android.os.Environment
import android.widget.Button
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.gson.Gson
import java.io.File
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.datasync.objectdb.ObjectDatabaseUpdateHandler
import no.qualebex.collectorpro.domain.model.objectdb.ObjectDatabase
import no.qualebex.collectorpro.domain.model.objectdb.ObjectDatabaseDao
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.retrofit.objectdb.OdbDataChangedSetDataDto
import no.qualebex.collectorpro.roaddb.SeedUserSession
import no.qualebex.collectorpro.roaddb.FetchingDownloadManager
import no.qualebex.collectorpro.ui.objectdb.ObjectDbMenuActivity
import no.qualebex.collectorpro.ui.preferences.DownloadObjectDbActivity
import no.qualebex.collectorpro.ui.preferences.PreferencesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Full object-database download, incremental update, and the update records they apply. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FetchingDownloadManager::class])
class ObjectDatabaseTest {

    private val app = RuntimeEnvironment.getApplication()
    private val runtime = RunTimeConfig(app, RunTimeConfig.CONFIG_TYPE_RUNTIME)

    @Before
    fun setUp() {
        ObjectDatabase.closeDb()
        SeedUserSession.signIn(app)
    }

    /**
     * Returns the first column of the first row, or null when the query finds nothing.
     */
    private fun text(sql: String): String? =
        ObjectDatabase.getDb(app)!!.rawQuery(sql, null).use { if (it.moveToFirst()) it.getString(0) else null }

    private fun menu(): Button {
        val menu = Robolectric.buildActivity(ObjectDbMenuActivity::class.java).setup().get()
        return menu.findViewById<Button>(R.id.btnDownload).apply { performClick() }
    }

    @Test
    fun menuDownloadsWholeObjectDatabase() {
        // A stale sync version that the full download must reset: it ends at 0, while the
        // initially downloaded version is 3.
        runtime.setInt(ObjectDatabaseUpdateHandler.SYNC_DATA_VERSION, 7)
        val button = menu()

        SeedUserSession.waitFor("the object database") { button.isEnabled }
        assertEquals(app.getString(R.string.update_object_db), button.text)
        assertEquals("Mast Storgata 1 (ny)", text("SELECT SummaryText FROM ODB1_OTB_MAST WHERE Id = 101"))
        // The download leaves Version.json in the odb folder under external Documents.
        assertTrue(File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "odb/Version.json").exists())
        assertEquals(3, ObjectDatabase.getInitiallyDownloadedDataVersion(app))
        assertEquals(0, runtime.getInt(ObjectDatabaseUpdateHandler.SYNC_DATA_VERSION, -1))
    }

    @Test
    fun settingsEntryDownloadsTheObjectDatabaseAndCloses() {
        // Removes earlier downloaded files, so this entry must download everything again.
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "odb").deleteRecursively()
        val settings = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        (settings.supportFragmentManager.findFragmentById(R.id.fragment_preferences_container) as PreferenceFragmentCompat)
            .findPreference<Preference>("pref_download_object_db")!!.performClick()
        // The settings entry only starts DownloadObjectDbActivity; it is built from that started
        // intent.
        val download = Robolectric.buildActivity(DownloadObjectDbActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        SeedUserSession.waitFor("the object database") { download.isFinishing }
        assertEquals(app.getString(R.string.object_db_download_success), ShadowToast.getTextOfLatestToast())
        assertEquals("Mast Storgata 1 (ny)", text("SELECT SummaryText FROM ODB1_OTB_MAST WHERE Id = 101"))
    }

    @Test
    fun menuAppliesChangesSinceStoredVersions() {
        val button = menu()
        SeedUserSession.waitFor("the object database") { button.isEnabled }
        // Back to a device that synced at versions 1: no sign 204, mast 101 and category 1 unrenamed.
        ObjectDatabase.getDb(app)!!.apply {
            execSQL("DELETE FROM ODB1_OTB_SKILT WHERE Id = 204")
            execSQL("UPDATE ODB1_OTB_MAST SET SummaryText = 'Mast Storgata 1' WHERE Id = 101")
            execSQL("UPDATE ObjectCategory SET Name = 'Vegutstyr' WHERE Id = 1")
        }
        // Stored versions of 1 make the next click fetch only later changes, after which the data
        // version is 3 and the metadata version 2.
        runtime.setInt(ObjectDatabaseUpdateHandler.SYNC_DATA_VERSION, 1)
        runtime.setInt(ObjectDatabaseUpdateHandler.SYNC_METADATA_VERSION, 1)

        // The same button now runs the update rather than a full download.
        button.performClick()
        SeedUserSession.waitFor("the update") { button.isEnabled }

        // No toast appears, as none was raised in this run.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals("530 Parkering", text("SELECT SummaryText FROM ODB1_OTB_SKILT WHERE Id = 204"))
        assertEquals("Mast Storgata 1 (ny)", text("SELECT SummaryText FROM ODB1_OTB_MAST WHERE Id = 101"))
        assertEquals("Vegutstyr og skilt", text("SELECT Name FROM ObjectCategory WHERE Id = 1"))
        assertEquals(3, runtime.getInt(ObjectDatabaseUpdateHandler.SYNC_DATA_VERSION, 0))
        assertEquals(2, runtime.getInt(ObjectDatabaseUpdateHandler.SYNC_METADATA_VERSION, 0))
    }

    @Test
    fun changeRecordsEditDeleteAndClearRowsAndChangedColumnSpecsAreSpotted() {
        val button = menu()
        SeedUserSession.waitFor("the object database") { button.isEnabled }
        val dao = ObjectDatabaseDao(app)
        val changes = { json: String -> Gson().fromJson(json, OdbDataChangedSetDataDto::class.java) }

        // Qtype 2 writes the given columns into row 201, Qtype 3 deletes row 202, and Qtype 4 with
        // empty RowData clears the whole mast table.
        changes("""{"Version":9,"Data":[{"Table":"ODB1_OTB_SKILT","TableData":[
            {"Qtype":2,"RowData":{"Id":201,"Tekst":"60","Belyst":1}},{"Qtype":3,"RowData":{"Id":202}}]},
            {"Table":"ODB1_OTB_MAST","TableData":[{"Qtype":4,"RowData":{}}]}]}""").data.forEach { dao.addOrEditItemRecord(it) }
        assertEquals("60", text("SELECT Tekst FROM ODB1_OTB_SKILT WHERE Id = 201"))
        // Skiltnr is not in the record, so an edit keeps the columns it does not name.
        assertEquals("362", text("SELECT Skiltnr FROM ODB1_OTB_SKILT WHERE Id = 201"))
        // The server sends boolean columns as numbers.
        assertEquals("1", text("SELECT Belyst FROM ODB1_OTB_SKILT WHERE Id = 201"))
        assertNull(text("SELECT Id FROM ODB1_OTB_SKILT WHERE Id = 202"))
        assertEquals("0", text("SELECT COUNT(*) FROM ODB1_OTB_MAST"))

        // An object type whose column spec differs from the stored one needs the full download.
        val spec = text("SELECT ColumnSpec FROM ObjectType WHERE Id = 11")!!
        val typeChange = { columnSpec: String ->
            changes("""{"Version":3,"Data":[{"Table":"ObjectType","TableData":[{"Qtype":2,"RowData":{"Id":11,"ColumnSpec":$columnSpec}}]}]}""")
        }
        assertFalse(dao.hasAnyObjectTypeColumnSpecChanged(typeChange(spec)))
        // Renaming one column in the spec counts as a change.
        assertTrue(dao.hasAnyObjectTypeColumnSpecChanged(typeChange(spec.replace("Hoyde", "Bredde"))))
    }
}

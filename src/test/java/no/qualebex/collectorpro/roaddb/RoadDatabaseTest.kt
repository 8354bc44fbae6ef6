/*
 * Exercises the app's road database under Robolectric. The county dialog downloads a county's
 * database through FetchingDownloadManager and RoadDbDownloaderService, RoadDbUpdateIntentService
 * checks for and applies updates, and FetchRoadLocation turns GPS fixes into road references.
 * setUp resets the SqliteRoadDatabase singleton, signs a seed user in and enables GPS before each
 * test. installRoadDatabase then writes county 3's database straight to the live file and marks it
 * ready, so the update and lookup tests skip the download path. Download state passes through a
 * persisted RunTimeConfig and update state through a runtime one.
 */
package no.qualebex.collectorpro.roaddb

import android.Manifest
import android.app.DownloadManager
import android.app.IntentService
import android.content.ContentValues
import android.content.Intent
import android.database.DatabaseUtils
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import java.io.File
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.datasync.nvdb.RoadDbDownloaderService
import no.qualebex.collectorpro.domain.datasync.nvdb.RoadDbUpdateIntentService
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.roaddb.SqliteRoadDatabase
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.roadlocation.FetchRoadLocation
import no.qualebex.collectorpro.domain.roadlocation.SwedishRoadLocationProvider
import no.qualebex.collectorpro.ui.dialogs.activitydialogs.CountyListActivityDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Road-database download, update and road reference, and the rules under them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FetchingDownloadManager::class])
class RoadDatabaseTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Persisted config that holds the download id, the chosen counties and the readiness value.
     */
    private val persisting = RunTimeConfig(app, RunTimeConfig.CONFIG_TYPE_PERSIST)
    /**
     * Assigned by signing in during setUp; installRoadDatabase needs its session key, so it is
     * usable only after setUp has run.
     */
    private lateinit var auth: Auth

    @Before
    fun setUp() {
        // Reset before signing in, so no test reuses the database instance an earlier test opened.
        SeedUserSession.freshRoadDatabase()
        auth = SeedUserSession.signIn(app)
        // With permission granted and the GPS provider enabled, fixes sent through
        // simulateLocation reach the app's location listeners.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** The road database of county 3 (Oslo) as the stand-in server serves it, in place and ready. */
    private fun installRoadDatabase() {
        val file = File(SqliteRoadDatabase.getDbFileName(app)).apply { parentFile!!.mkdirs() }
        // Downloads county 3 with the session key and writes the bytes straight to the live
        // database file, bypassing the download service.
        file.writeBytes(URL("https://api.roadmap.example/MobileApi/county/DownloadRoadMapDatabaseV2?counties=3&key=${auth.sesKey}").readBytes())
        // 2 is the value the download test waits for once a download is installed, so this file
        // counts as installed in the same way.
        persisting.setInt("roadMapDbV2Ready", 2)
    }

    /**
     * The time is set to now because a Location's time otherwise stays 0.
     */
    private fun at(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; time = System.currentTimeMillis()
    }

    @Test
    fun countyListDownloadsRoadDatabase() {
        // The table is created if missing and emptied, so county 3 is its only row and list
        // position 0 is that county.
        val db = DatabaseHelper.getInstance(app).myWritableDatabase
        db.execSQL("CREATE TABLE IF NOT EXISTS County (_id INTEGER, Number INTEGER, Name TEXT, Version INTEGER)")
        db.delete("County", null, null)
        db.insert("County", null, ContentValues().apply { put("_id", 3); put("Number", 3); put("Name", "Oslo"); put("Version", 2) })

        val dialog = Robolectric.buildActivity(CountyListActivityDialog::class.java).setup().get()
        dialog.findViewById<ListView>(R.id.countylist_list).setItemChecked(0, true)
        dialog.findViewById<Button>(R.id.roadmap_download).performClick()
        // Robolectric only records started services, so the service is built from the recorded
        // intent and started by hand.
        Robolectric.buildService(RoadDbDownloaderService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

        // FetchingDownloadManager's ids start at 1 and it fetches inside enqueue, so any id above
        // 0 means the file is already on disk.
        SeedUserSession.waitFor("the download to be queued") { persisting.getLong("dbDownloadId", -1) > 0 }
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, persisting.getLong("dbDownloadId", -1)))
        SeedUserSession.waitFor("the road database") { persisting.getInt("roadMapDbV2Ready", 0) == 2 }

        assertTrue(File(SqliteRoadDatabase.getDbFileName(app)).exists())
        // After install the temp file must not remain next to the final one.
        assertFalse(File(SqliteRoadDatabase.getDbTempFileName(app)).exists())
        assertEquals("3", persisting.getString("countyList", ""))
        assertNotEquals("", FetchRoadLocation(app).roadDbDownloadedTimeSettings)
    }

    @Test
    fun updateIsCheckedDownloadedAndApplied() {
        installRoadDatabase()
        val runtime = RunTimeConfig(app, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        // Checks that the recorded intent's action ends in the expected word, then runs it through
        // onCreate and onStartCommand.
        val start = { expected: String ->
            val intent = shadowOf(app).nextStartedService
            assertEquals(expected, intent.action!!.substringAfterLast('.'))
            Robolectric.buildIntentService(RoadDbUpdateIntentService::class.java, intent).create().startCommand(0, 1)
        }
        RoadDbUpdateIntentService.checkUpdate(app)
        start("checkupdate")
        // The wait starts from a default of false, so it ends only once the service sets the flag
        // true.
        SeedUserSession.waitFor("the update file") { runtime.getBoolean("Update-NVDB_V2", false) }

        RoadDbUpdateIntentService.runUpdate(app)
        start("run")
        // The default here is true, so the wait ends only when the service has written false after
        // applying the update.
        SeedUserSession.waitFor("the update to be applied") { !runtime.getBoolean("Update-NVDB_V2", true) }

        // The update extends E18 from metre 550 to 650; this point lies between its new 600 and 650.
        assertTrue(FetchRoadLocation(app).getHpFromCoordinates(at(59.9150, 10.7400)).startsWith("EV18 S1D1 m62"))
    }

    @Test
    fun aFailedUpdateIsRolledBackAndStaysPending() {
        installRoadDatabase()
        // The flag is set beforehand as if a check had found an update; the test then supplies the
        // update archive itself.
        val runtime = RunTimeConfig(app, RunTimeConfig.CONFIG_TYPE_RUNTIME).apply { setBoolean("Update-NVDB_V2", true) }
        val roads = SqliteRoadDatabase.getInstance().getDb(app, false)!!
        val before = DatabaseUtils.queryNumEntries(roads, "Locations")
        // The script's first statement empties Locations and its second names a missing table, so
        // the row count survives only if the whole script is rolled back.
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Nvdb-update-v2/nvdbupdates.zip").apply { parentFile!!.mkdirs() }
            .outputStream().let(::ZipOutputStream).use { it.putNextEntry(ZipEntry("update.sql")); it.write("DELETE FROM Locations;INSERT INTO NoSuchTable VALUES (1)".toByteArray()) }

        RoadDbUpdateIntentService.runUpdate(app)
        // IntentService hands the intent to its own worker looper, so startCommand returns before
        // the update has run.
        val service = Robolectric.buildIntentService(RoadDbUpdateIntentService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // Idling that private looper, read through reflection, runs the queued work here before
        // the assertions.
        shadowOf(IntentService::class.java.getDeclaredField("mServiceLooper").apply { isAccessible = true }.get(service) as Looper).idle()

        assertEquals(before, DatabaseUtils.queryNumEntries(roads, "Locations"))
        assertTrue(runtime.getBoolean("Update-NVDB_V2", false))
    }

    @Test
    fun homeShowsRoadReferenceOfPosition() {
        installRoadDatabase()
        auth.setCoordinateType(1)
        // commit writes synchronously, so the switch is stored before showInTextBox runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_roadmaponoff", true).commit()
        val text = TextView(app)

        // The listener is registered before the simulated fix is sent, so that fix reaches it; the
        // text is set later, hence the wait.
        FetchRoadLocation(app).showInTextBox(text)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(at(59.9110, 10.7320))

        SeedUserSession.waitFor("the road reference") { text.text.startsWith("EV18") }
        assertTrue(text.text.toString(), text.text.startsWith("EV18 S1D1 m12"))
    }

    @Test
    fun roadReferenceIsOnlyGivenNearAShownRoad() {
        installRoadDatabase()
        // One FetchRoadLocation serves every lookup below. The first expects 100 + 50 / 4 = 112.5,
        // shown as m112.
        val fetch = FetchRoadLocation(app)
        val noRoad = app.getString(R.string.roadmap_no_road_found)

        // A quarter of the way from E18's point at metre 100 to the one at 150; a point some 60 m
        // beside the road is too far (35 m at most).
        assertEquals("EV18 S1D1 m112", fetch.getHpFromCoordinates(at(59.91090, 10.73180)))
        // Drops the cached singleton, so the next lookup starts from a new SqliteRoadDatabase
        // instance.
        SeedUserSession.freshRoadDatabase()
        // Same latitude, 0.0014° further east; at 59.91° a degree of longitude is about 55.8 km,
        // so this point is about 78 m east of the matched one.
        assertEquals(noRoad, fetch.getHpFromCoordinates(at(59.91090, 10.73320)))

        // A road type switched off in the road-type filter is not matched any more.
        SeedUserSession.freshRoadDatabase()
        // Switches off road category E in the live database; the point that gave m112 above must
        // now find no road.
        SqliteRoadDatabase.getInstance().getDb(app, false)!!.execSQL("UPDATE roadtypestoshow SET shouldshow = 0 WHERE VNR_VEGKATEGORI = 'E'")
        assertEquals(noRoad, fetch.getHpFromCoordinates(at(59.91090, 10.73180)))
        // Without the database file there is no reference at all.
        File(SqliteRoadDatabase.getDbFileName(app)).delete()
        assertEquals("", fetch.getHpFromCoordinates(at(59.91090, 10.73180)))
    }

    @Test
    fun sweref99TmConvertsToAndFromWgs84() {
        // Needs neither database nor session.
        val provider = SwedishRoadLocationProvider()
        // On the central meridian (15 E) the easting is the false easting and the northing the
        // scaled meridian arc; Stockholm is checked against the series in Snyder's USGS manual.
        assertEquals("N: 6651411 E: 500000", provider.getSWEREF99Position(at(60.0, 15.0)).toString())
        assertEquals("N: 6580743 E: 674572", provider.getSWEREF99Position(at(59.3293, 18.0686)).toString())
        // These inputs round to the N and E printed above, so the forward conversion prints whole
        // metres.
        val back = provider.convertSWEREF99ToWGS84(6580743.008, 674571.866)
        // 1e-7° of latitude is about 1 cm, so the round trip must come back within about a
        // centimetre.
        assertEquals(59.3293, back.latitude, 1e-7)
        assertEquals(18.0686, back.longitude, 1e-7)
    }
}

/*
 * Shows the road location of the current GPS fix in a TextView and also offers a one-off road
 * lookup. showInTextBox picks a location manager by Auth's coordinate type and registers a
 * callback. The callback stores the latest fix and its description, then redraws the view through
 * setRoadLocationDisplayText. unRegisterLocationUpdate stops that same manager, so it only has an
 * effect after showInTextBox has started one. The isLocked flag freezes the stored values, and a
 * long press toggles between the road description and plain longitude/latitude. Road database
 * readiness comes from the persisted runtime config and the default shared preferences.
 */
package no.qualebex.collectorpro.domain.roadlocation

import android.content.Context
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import java.io.File
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.roaddb.SqliteRoadDatabase
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.roadlocation.thirdparty.sweref99.positions.SWEREF99Position
import no.qualebex.collectorpro.domain.utilities.RoadDbUtility

class FetchRoadLocation(private val context: Context) {
    private val settings = PreferenceManager.getDefaultSharedPreferences(context)
    private val persistingConfig = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_PERSIST)
    private val auth = Auth(context)
    /**
     * While true, incoming fixes are ignored, so stringValue and the stored coordinates keep their
     * last values and the view stops updating.
     */
    var isLocked = false
    /**
     * Last road description received; it is shown when the view is not in longitude/latitude mode
     * and stays empty until the first fix arrives.
     */
    var stringValue = ""
    private var roadLocationLon = 0.0
    private var roadLocationLat = 0.0
    /**
     * Display mode flipped by a long press: false shows stringValue, true shows the stored
     * coordinates.
     */
    private var isRoadLocationLonLat = false
    /**
     * Holds whichever manager showInTextBox created, typed as LocationListener, so each use casts
     * it back to the concrete class for the coordinate type.
     */
    private var roadLocationManager: LocationListener? = null
    /**
     * Returns true only when three things hold: the persisted status equals the downloaded value,
     * the database file exists, and the road map preference is on; otherwise it logs all three and
     * returns false.
     */
    fun canFetchRoadLocation(): Boolean {
        val db = File(SqliteRoadDatabase.getDbFileName(context))
        if (getRoadDbDownloadStatus() != RoadDbUtility.DOWNLOADED_ROAD_DB || !db.exists() || !isRoadMapEnabledSettings) {
            LogUtility.w(
                TAG,
                "canFetchRoadLocation() returning false. " +
                        "Database :" + db.exists() + ", isDBDownloadCompleted :" + getRoadDbDownloadStatus() +
                        " Setting enabled :" + settings.getBoolean("pref_roadmaponoff", false)
            )
            return false
        }
        return true
    }

    fun showInTextBox(roadLocationDisplay: TextView, isTouchEnable: Boolean = true) {
        LogUtility.d(TAG, "showInTextBox called")
        if (isTouchEnable) {
            // Returning false leaves the long click unconsumed, and the toggle redraws at once
            // from the stored values without waiting for a new fix.
            roadLocationDisplay.setOnLongClickListener(View.OnLongClickListener {
                isRoadLocationLonLat = !isRoadLocationLonLat
                setRoadLocationDisplayText(roadLocationDisplay)
                false
            })
        }
        val coordinateType = auth.coordinateType
        LogUtility.i(TAG, "Auth.CoordinateType: $coordinateType")
        // Coordinate types other than 2 and 1 start no manager, so the view keeps its current text
        // and unRegisterLocationUpdate does nothing.
        when (coordinateType) {
            2 -> {
                roadLocationManager = SwedishRoadLocationManager(context.applicationContext)
                (roadLocationManager as SwedishRoadLocationManager).requestLocationUpdates(
                    object : SwedishRoadLocationAdapter() {
                        override fun onLocationChanged(location: Location, roadLocation: SWEREF99Position) {
                            if (!isLocked) {
                                roadLocationLat = location.latitude
                                roadLocationLon = location.longitude
                                stringValue = roadLocation.toString()
                                setRoadLocationDisplayText(roadLocationDisplay)
                            }
                        }
                    })
            }

            1 -> {
                // roadDB status as an int (0 - undownloaded, 1 - downloading, 2 - downloaded and ready for use)
                val file = File(SqliteRoadDatabase.getDbFileName(context))
                val roadDBStatus = getRoadDbDownloadStatus()
                LogUtility.i(TAG, "Road db status: $roadDBStatus")
                // The downloading check runs before the file check, so a database still
                // downloading reports that state rather than a missing file. A status of 0 with an
                // existing file passes both checks, and RoadLocationManager then drops fixes until
                // the status becomes the downloaded value.
                if (roadDBStatus == RoadDbUtility.DOWNLOADING_ROAD_DB) {
                    roadLocationDisplay.setTextColor(ContextCompat.getColor(context.applicationContext, R.color.highlighted_text_color))
                    roadLocationDisplay.text = context.getString(R.string.road_db_is_downloading)
                    return
                } else if (!file.exists()) {
                    LogUtility.e(TAG, "Road database doesn't exist")
                    roadLocationDisplay.setTextColor(Color.RED)
                    roadLocationDisplay.text = context.getString(R.string.database_not_found_contact_your_administrator)
                    return
                }

                // Resets the colour, since an earlier call may have left the view red or showing
                // the downloading message.
                roadLocationDisplay.setTextColor(ContextCompat.getColor(context.applicationContext, R.color.highlighted_text_color))
                roadLocationManager = RoadLocationManager(context.applicationContext,
                    SqliteRoadDatabase.getInstance())
                (roadLocationManager as RoadLocationManager).requestLocationUpdates(object : RoadLocationAdapter() {
                    override fun onLocationChanged(location: Location, roadLocation: AnnotatedGeoPoint) {
                        if (!isLocked) {
                            roadLocationLat = location.latitude
                            roadLocationLon = location.longitude
                            stringValue = roadLocation.getDescription()
                            setRoadLocationDisplayText(roadLocationDisplay)
                        }
                    }
                })
            }
        }
    }

    private fun setRoadLocationDisplayText(roadLocationDisplay: TextView) {
        if (isRoadLocationLonLat) {
            // %.5f follows the default locale, so a comma separator is swapped for a dot. For
            // example, 10.7522 formats as 10.75220, and with latitude 59.9139 the view shows two
            // lines, Lon : 10.75220 and Lat : 59.91390, after trimIndent strips the shared indent.
            val roadLocationLonString = String.format("%.5f", roadLocationLon).replace(",", ".")
            val roadLocationLatString = String.format("%.5f", roadLocationLat).replace(",", ".")
            roadLocationDisplay.text = """
                                    Lon : $roadLocationLonString
                                    Lat : $roadLocationLatString
                                    """.trimIndent()
        } else roadLocationDisplay.text = stringValue
    }

    /**
     * Synchronous lookup on the caller's thread that bypasses the listeners and isLocked. It
     * returns an empty string when the database file is absent and does not look at the download
     * status.
     */
    fun getHpFromCoordinates(location: Location?): String {
        LogUtility.d(TAG, "getHpFromCoordinates called")
        val dbExists = File(SqliteRoadDatabase.getDbFileName(context)).exists()
        if (dbExists) {
            val roadLocationProvider = RoadLocationProvider(SqliteRoadDatabase.getInstance())
            return roadLocationProvider.findRoad(context, location).getDescription()
        }
        return ""
    }

    fun unRegisterLocationUpdate() {
        // Does nothing if no manager was started; otherwise it stops the manager matching the
        // current coordinate type.
        if (roadLocationManager != null) when (auth.coordinateType) {
            2 -> {
                (roadLocationManager as SwedishRoadLocationManager).stop()
            }

            1 -> {
                (roadLocationManager as RoadLocationManager).stop()
            }
        }
    }

    /**
     * Both fall back to off or empty when their keys were never written, so canFetchRoadLocation
     * stays false until the preference is switched on.
     */
    val isRoadMapEnabledSettings: Boolean
        get() = settings.getBoolean("pref_roadmaponoff", false)
    val roadDbDownloadedTimeSettings: String?
        get() = persistingConfig.getString("roadMapDbV2DownloadedTime", "")

    /**
     * Reads the same persisted key that RoadLocationManager checks before each lookup; it is 0
     * when never written.
     */
    fun getRoadDbDownloadStatus(): Int {
        return persistingConfig.getInt("roadMapDbV2Ready", 0)
    }

    companion object {
        private const val TAG = "FetchRoadLocation"
    }
}

/*
 * Turns raw GPS fixes into road points and hands them to registered listeners. Construction alone
 * starts GPS updates every second with no minimum distance, so fixes can arrive before
 * requestLocationUpdates adds a listener; those go to an empty list. Once the persisted road
 * database status is the downloaded value, each fix is looked up on the IO dispatcher. The result
 * is delivered on the main thread only if it still matches the newest fix in lastLocation.
 * Provider events pass straight through, and stop clears the listeners and removes the GPS
 * registration.
 */
package no.qualebex.collectorpro.domain.roadlocation

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.roaddb.SqliteRoadDatabase
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.utilities.RoadDbUtility

class RoadLocationManager(
    private val context: Context,
    roadDatabase: SqliteRoadDatabase?
) : LocationListener {
    /**
     * Reassigned, not cleared, by stop.
     */
    private var listeners: MutableList<RoadLocationListener> = ArrayList()
    private val rtc = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_PERSIST)

    private val roadLocationProvider = RoadLocationProvider(roadDatabase)
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Written on the location callback thread and read inside IO coroutines.
     */
    @Volatile
    private var lastLocation: Pair<Double, Double>? = null

    init {
        // Needs location permission at this point; Android throws a SecurityException if it is
        // missing.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, this)
    }

    fun requestLocationUpdates(listener: RoadLocationListener) {
        LogUtility.i(TAG, "requestLocationUpdates()")
        listeners.add(listener)
    }

    override fun onLocationChanged(location: Location) {
        // Fixes that arrive before the database is ready are dropped without any lookup or
        // listener call.
        if (rtc.getInt("roadMapDbV2Ready", 0) != RoadDbUtility.DOWNLOADED_ROAD_DB) {
            return
        }
        // A fresh scope per fix, so lookups for successive fixes can run at the same time on the
        // IO pool.
        val myCoroutineScope = CoroutineScope(
            kotlinx.coroutines.Job()
                    + kotlinx.coroutines.Dispatchers.IO
        )
        // Recorded in arrival order before the lookup, so a newer fix overwrites it. The stale
        // result then fails the check below.
        lastLocation = Pair(location.latitude, location.longitude)
        myCoroutineScope.launch {
            val point = roadLocationProvider.findRoad(context, location)
            // Only notify if no newer location arrived while the road lookup was running
            if (lastLocation == Pair(location.latitude, location.longitude)) {
                // Listeners such as the one in FetchRoadLocation write to views, which needs the
                // main thread. Example: fix A starts a lookup, fix B overwrites lastLocation, and
                // A then fails the comparison, so only B's result reaches listeners. Two fixes
                // with identical coordinates both pass.
                withContext(Dispatchers.Main) {
                    for (listener in listeners) {
                        listener.onLocationChanged(location, point)
                    }
                }
            }
        }
    }

    /**
     * Provider and status events skip the database check and reach listeners immediately.
     */
    override fun onProviderDisabled(provider: String) {
        for (listener in listeners) {
            listener.onProviderDisabled(provider)
        }
    }

    override fun onProviderEnabled(provider: String) {
        for (listener in listeners) {
            listener.onProviderEnabled(provider)
        }
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
        for (listener in listeners) {
            listener.onStatusChanged(provider, status, extras)
        }
    }

    /**
     * A lookup still running when stop is called reads the new empty list, so its result reaches
     * no one.
     */
    fun stop() {
        LogUtility.i(TAG, "stop()")
        listeners = ArrayList()
        locationManager.removeUpdates(this)
    }

    companion object {
        private const val TAG = "RoadLocationManager"
    }
}

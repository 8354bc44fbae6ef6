/*
 * Streams GPS fixes to one registered callback while the service runs in the foreground with an
 * ongoing notification. Binding starts everything: onBind subscribes to GPS updates, posts the
 * notification and returns a LocalBinder, whose getService gives the in-process client the service
 * instance so it can call setCallbacks. Each fix that reaches onLocationChanged is passed to the
 * callback if one is set, and onDestroy unsubscribes the listener. A plain start only logs and
 * returns START_NOT_STICKY.
 */
package no.qualebex.collectorpro.ui.datafields.fields

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.utilities.AndroidPermissionUtility

class DistanceLocationService : Service(), LocationListener {

    /**
     * Kept so that onDestroy can unregister from the same manager; it stays null until the first
     * bind.
     */
    private var lm: LocationManager? = null

    /**
     * Holds only one receiver at a time, and each call to setCallbacks replaces the previous one.
     */
    private var distanceServiceCallback: DistanceServiceCallback? = null

    private val binder = LocalBinder()

    /**
     * Hands the client the service object itself, which only works for a client in the same
     * process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): DistanceLocationService {
            return this@DistanceLocationService
        }
    }

    interface DistanceServiceCallback {
        fun handleLocationData(location: Location)
    }

    override fun onBind(intent: Intent?): IBinder {
        LogUtility.i(TAG, "onBind()")

        requestLocationUpdate()
        showNotification()

        return binder
    }

    /**
     * Passing null detaches the client, but GPS updates keep running until onDestroy unregisters
     * them.
     */
    fun setCallbacks(distanceServiceCallback: DistanceServiceCallback?) {
        this.distanceServiceCallback = distanceServiceCallback
    }

    override fun onCreate() {
        super.onCreate()
        LogUtility.i(TAG, "onCreate()")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        LogUtility.i(TAG, "onStartCommand(): Start id: $startId")
        // The system will not recreate the service on its own after killing it; binding is what
        // brings it back.
        return START_NOT_STICKY
    }

    private fun requestLocationUpdate() {
        lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val locationCriteria = Criteria()
        locationCriteria.accuracy = Criteria.ACCURACY_FINE

        lm!!.getBestProvider(locationCriteria, true)
        // Clears any earlier registration of this listener before subscribing again, so repeated
        // binds leave one active request.
        lm!!.removeUpdates(this)
        // Without location permission nothing is requested, so the service stays bound but
        // delivers no fixes.
        if (AndroidPermissionUtility.hasLocationPermission(this)) {
            // Asks the GPS provider directly for updates at most every 3000 ms. A minimum distance
            // of 0 m means standing still does not suppress them.
            lm!!.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                MIN_LOCATION_FETCH_TIME_IN_MS,
                MIN_DISTANCE_IN_METERS,
                this
            )
        }

    }

    override fun onDestroy() {
        LogUtility.i(TAG, "onDestroy()")
        // lm is still null if the service was never bound.
        if (lm != null) {
            lm!!.removeUpdates(this)
        }
        super.onDestroy()
    }


    // LocationListener overrides
    override fun onLocationChanged(location: Location) {
        // Fixes that arrive while no callback is set are dropped.
        if (distanceServiceCallback != null)
            distanceServiceCallback!!.handleLocationData(location)
    }

    override fun onProviderDisabled(provider: String) {
        LogUtility.i(TAG, "onProviderDisabled()")
    }

    override fun onProviderEnabled(provider: String) {
        LogUtility.i(TAG, "onProviderEnabled()")
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        LogUtility.i(TAG, "onStatusChanged()")
    }

    private fun showNotification() {

        // Notification channels exist only from API 26. On older versions the builder's channel id
        // is not used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel_distance_service),
                NotificationManager.IMPORTANCE_NONE
            )
                .apply {
                    description = getString(R.string.distance_service_notification_channel_description)
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    lightColor = Color.BLUE
                }

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            notificationManager.createNotificationChannel(notificationChannel)
        }

        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle(getString(R.string.distance_service_notification_title))
            .setContentText(getString(R.string.distance_service_notification_description))
            .setSmallIcon(R.drawable.ic_launcher)
            .setColor(ContextCompat.getColor(applicationContext, R.color.highlighted_text_color))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .build()

        // Uses a fixed notification id of 1, so each later call updates the same ongoing
        // notification.
        startForeground(1, notification)
    }

    companion object {

        private const val TAG = "DistanceLocationService"

        private const val CHANNEL_ID = "distance_channel"

        /**
         * Both values go straight to requestLocationUpdates as its time and distance limits.
         */
        private const val MIN_LOCATION_FETCH_TIME_IN_MS = 3000L
        private const val MIN_DISTANCE_IN_METERS = 0f
    }
}

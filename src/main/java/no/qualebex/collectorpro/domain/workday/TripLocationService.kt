/*
 * While a work day is started, this foreground service receives GPS fixes and drives a trip state
 * machine whose flags and timestamps live in runTimeConfig through TripStateUtility, not in
 * fields. Each fix in onLocationChanged does three things in order. Unless the no-paver flag is
 * set, it compares the device to the closest vehicle fetched from the server, to prompt for a trip
 * or to mark delivery done. It then accumulates time spent near the factory. Finally it uses the
 * factory's inner fence to start or end the trip through WorkDayTracking. The factory position is
 * parsed from a JSON string on each use. Spoken feedback works only after TextToSpeech
 * initialises, and fetch coroutines hang off serviceJob, which onDestroy cancels.
 */
package no.qualebex.collectorpro.domain.workday

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationProvider
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.speech.tts.TextToSpeech

import androidx.annotation.RequiresApi

import dagger.hilt.android.AndroidEntryPoint

import java.util.Locale

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.model.sharedprefs.TripStateUtility
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.trip.ClosestVehicleDataDto
import no.qualebex.collectorpro.domain.network.retrofit.trip.TripService
import no.qualebex.collectorpro.domain.utilities.AndroidPermissionUtility
import no.qualebex.collectorpro.ui.dialogs.activitydialogs.AddNewTripActivityDialog
import no.qualebex.collectorpro.ui.login.LoginActivity

import org.json.JSONException
import org.json.JSONObject

@AndroidEntryPoint(Service::class)
class TripLocationService : Hilt_TripLocationService(), LocationListener, TextToSpeech.OnInitListener {
    /**
     * This is handed to WorkDayTracking in onCreate, so it must already be injected when that
     * constructor runs.
     */
    @Inject
    lateinit var workOrderUploader: WorkOrderUploader

    /**
     * This is a partial wake lock, acquired in onCreate without a timeout and released only in
     * onDestroy, so the CPU keeps processing fixes while the screen is off.
     */
    private lateinit var wl: PowerManager.WakeLock
    private lateinit var workDayTracking: WorkDayTracking
    private lateinit var runTimeConfig: RunTimeConfig

    private lateinit var tripStateUtility: TripStateUtility
    /**
     * It is null until requestLocationUpdate runs; onDestroy checks it, so a service destroyed
     * before any start command never touches LocationManager.
     */
    private var lm: LocationManager? = null

    /**
     * This holds the wall-clock millis of the last fetch attempt for the closest vehicle. Zero
     * means no attempt yet, which bypasses the throttle in checkDropOfLocation. It is kept only in
     * memory, so a recreated service fetches again at once.
     */
    private var lastClosestVehicleFetchTime: Long = 0
    /**
     * When true, onLocationChanged skips all vehicle-fence logic, while factory time accumulation
     * and trip start/end still run.
     */
    private var hasNoPaver: Boolean = false

    private var textToSpeech: TextToSpeech? = null
    /**
     * This becomes true only in onInit after a successful init with a supported language; until
     * then speakOut does nothing.
     */
    private var isTTS = false

    @Inject
    lateinit var tripService: TripService

    /**
     * It is set and cleared inside getClosestVehicle on the IO dispatcher and read by
     * checkDropOfLocation, so a second fetch is not launched while one is in flight.
     */
    private var isRunningGetClosestVehicleRequest: Boolean = false

    /**
     * This is the parent of every fetch coroutine's Job, so cancelling it in onDestroy cancels all
     * outstanding fetches.
     */
    private val serviceJob = Job()

    override fun onBind(intent: Intent?): IBinder? {
        throw UnsupportedOperationException("Not yet implemented")
    }

    /**
     * onCreate runs before any onStartCommand, so every lateinit helper used later is set up here.
     */
    override fun onCreate() {
        super.onCreate()
        LogUtility.i(TAG, "onCreate()")

        val powerManager = (getSystemService(Context.POWER_SERVICE)) as PowerManager
        wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Collector:TripLocation")
        wl.acquire()
        workDayTracking = WorkDayTracking(this, workOrderUploader)
        // All trip flags and timestamps used below are read and written through tripStateUtility
        // on top of this runtime config, not held in service fields.
        runTimeConfig = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        tripStateUtility = TripStateUtility(runTimeConfig, TAG)
        textToSpeech = TextToSpeech(this, this)
        // stopSelf only requests a stop and onCreate carries on, which is why onStartCommand
        // checks the same flag again before doing any work.
        if (!workDayTracking.isDayStartedRuntimeConfig) {
            LogUtility.i(TAG, "Day not started.")
            stopSelf()
        }

        // TextToSpeech initialises asynchronously, so at this point isTTS is normally still false
        // and this phrase is skipped.
        speakOut("Tracking service started.")
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed, which may redeliver a
     * null intent; the intent is not read. Each call re-reads the no-paver flag, re-enters the
     * foreground and re-registers for location updates.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        LogUtility.i(TAG, "onStartCommand() >> Start id: $startId")
        if (workDayTracking.isDayStartedRuntimeConfig) {

            // The flag is read here rather than in onCreate, so every start command picks up the
            // current stored value.
            hasNoPaver = runTimeConfig.getBoolean(HAS_NO_PAVER_RUNTIME_CONFIG_KEY, false)
            LogUtility.i(
                TAG,
                "Tracking started. No paver attribute set to: $hasNoPaver"
            )

            // This goes through showNotification, which calls startForeground with a different
            // notification id depending on the API level.
            showNotification()

            requestLocationUpdate()
        }

        return START_STICKY
    }


    /**
     * Marking delivery done also clears the left-outer-fence flag, so
     * checkDistanceToLeaveInnerAndOuterFence starts watching again for the driver to leave the
     * vehicle's outer fence.
     */
    private fun setDeliveryDone(isDeliveryDone: Boolean){
        if (isDeliveryDone){
            speakOut("Delivery marked as done.")
            tripStateUtility.setLeftOuterFenceRuntimeConfig(false)
        }
        tripStateUtility.setDeliveryDoneRuntimeConfig(isDeliveryDone)
    }

    /**
     * The expected JSON has "Lat" and "Lon" and may have "Inf" and "Of". The method returns null
     * for an empty string or on a JSONException, and getDouble throws one when Lat or Lon is
     * missing. It is called several times per fix, and each call parses the string again.
     */
    private fun getFactoryLocation(): Location? {
        val factoryLocationStr = tripStateUtility.getFactoryLocationRuntimeConfig()
        if (factoryLocationStr != "") {
            return try {
                val factory = JSONObject(factoryLocationStr)
                // The provider name is only a label; the object is used only for its coordinates
                // with distanceTo.
                val factoryLocation = Location(LocationManager.PASSIVE_PROVIDER)
                factoryLocation.longitude = factory.getDouble("Lon")
                factoryLocation.latitude = factory.getDouble("Lat")

                // "InnerFence" and "OuterFence" are put into the extras only when present and
                // non-null, so readers fall back to their defaults otherwise. The extras Bundle is
                // always set, which the extras!! calls further down depend on.
                val extras = Bundle()

                extras.apply {
                    if (!factory.isNull("Inf"))
                        putInt("InnerFence", factory.getInt("Inf"))
                    if (!factory.isNull("Of"))
                        putInt("OuterFence", factory.getInt("Of"))
                }

                factoryLocation.extras = extras
                factoryLocation
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }

        }
        return null
    }

    /**
     * It is called from each onStartCommand; removeUpdates before requesting leaves this listener
     * with a single registration.
     */
    private fun requestLocationUpdate() { //Initialize LocationManager
        lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        //Request location updates:

        val criteria = Criteria()
        criteria.accuracy = Criteria.ACCURACY_FINE
        lm!!.getBestProvider(criteria, true)
        lm!!.removeUpdates(this)
        // Without location permission nothing is requested, and the service stays in the
        // foreground but never receives a fix.
        if (AndroidPermissionUtility.hasLocationPermission(this)) {
            // This asks for GPS only, with a minimum interval of 5 × 1000 = 5000 ms and a minimum
            // movement of 2 m between callbacks.
            lm?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                (GPS_FETCH_TIME_IN_SECONDS * 1000).toLong(),
                MIN_DISTANCE_IN_METERS.toFloat(),
                this
            )

        }
    }

    /**
     * The stop phrase is queued before TTS is stopped and shut down.
     */
    override fun onDestroy() {
        LogUtility.i(TAG, "onDestroy()")
        speakOut("Tracking service stopped.")
        // Release the WakeLock
        wl.release()

        // STOP LISTENER
        if (lm != null)
            lm!!.removeUpdates(this)
        // This cancels any closest-vehicle fetch still running, because each one's Job is a child
        // of serviceJob.
        serviceJob.cancel()
        //TTS
        if (textToSpeech != null) {
            // isTTS is cleared first, so any later speakOut call skips the engine that is about to
            // be shut down.
            isTTS = false
            textToSpeech!!.stop()
            textToSpeech!!.shutdown()
        }

        super.onDestroy()
    }

    /**
     * Vehicle branch: once a started trip has delivery done, only fence leaving is watched, and
     * after the outer fence is left nothing vehicle-related runs. In every other case the distance
     * check runs before the fetch, so it uses the previously stored vehicle coordinates; a new
     * fetch result only affects later fixes.
     */
    override fun onLocationChanged(location: Location) {
        if (!hasNoPaver) {
            if (tripStateUtility.isTripStartedRuntimeConfig()) {
                if (tripStateUtility.isDeliveryDoneRuntimeConfig()) {
                    if (!tripStateUtility.isLeftOuterFenceRuntimeConfig()) {
                        checkDistanceToLeaveInnerAndOuterFence(location)
                    }
                } else {
                    checkDistanceToDropLocation(location)
                    checkDropOfLocation(location)
                }

            } else {
                checkDistanceToDropLocation(location)
                checkDropOfLocation(location)
            }
        }

        // This runs on every fix, whatever the no-paver flag, and keeps its own left/entered flags
        // apart from the trip start/end flags below.
        accumulateTimeWithinInnerFactoryGeofence(location)

        /* ---------------------------------------------- *
        * Check start and end of trip (Factory):
        * Start: outside factory inner fence after having left the factory
        * End: Factory inner fence + delivery done/min time check passes
        * */

        val factoryLocation = getFactoryLocation()
        if (factoryLocation == null) {
            LogUtility.e(
                TAG,
                "Factory location is null. Not starting or ending trip."
            )
        } else {
            // Besides returning the in-fence result, isInnerFactoryFence records the factory exit
            // time as a side effect, so it must run on every fix even while a trip is ongoing.
            if (isInnerFactoryFence(location, factoryLocation)) {
                // If trip IS started AND (delivery is done OR min time check passes), end trip:
                if (tripStateUtility.isTripStartedRuntimeConfig()) {
                    // Delivery done, or driver left the factory at least the minimum delivery time ago:
                    if (tripStateUtility.isDeliveryDoneRuntimeConfig() || (isMinDeliveryTimeExceed() && tripStateUtility.getDriverLeftTheFactoryRuntimeConfig())) {
                        endTheTrip()
                        LogUtility.i(
                            TAG,
                            "Trip Ended. isdeliveryDone: ${tripStateUtility.isDeliveryDoneRuntimeConfig()} - isMinDeliveryTimeExceed: ${isMinDeliveryTimeExceed()}"
                        )
                    }
                }
            } else {
                // If trip is NOT started AND flag.isFactoryWithNoIntegration is true (meaning factory has no integration):
                if (!tripStateUtility.isTripStartedRuntimeConfig()) {
                    if (tripStateUtility.isFactoryWithNoIntegrationRuntimeConfig()) {
                        // The flag tested here is set by isInnerFactoryFence on the first fix
                        // outside the inner fence, within 3 km, after the driver has been inside.
                        if (tripStateUtility.getDriverLeftTheFactoryRuntimeConfig()) {
                            startTheTrip()
                            // This is called after startTrip, so the start data is added once the
                            // trip has been started.
                            workDayTracking.addTripStartDataToFunctionData()
                            LogUtility.i(
                                TAG,
                                "Trip started. isFactoryWithNoIntegration: ${tripStateUtility.isFactoryWithNoIntegrationRuntimeConfig()}"
                            )
                        }

                    }
                }
            }
        }
    }

    /**
     * Example: the fence is entered at 1,000,000 ms and left at 1,180,000 ms, so (180,000) / 1000
     * = 180 s is added to the total. Once the stop flag is set, this method does nothing further,
     * and nothing in this service clears that flag.
     */
    private fun accumulateTimeWithinInnerFactoryGeofence(rtLocation: Location) {

        if (tripStateUtility.getStopAccumulatingInnerFactoryGeofenceTimeRuntimeConfig() == false) {

            // If the factory location is null, only the warning in the run block executes.
            getFactoryLocation()?.let {
                // Accumulate time spent within factory geofence
                if (tripStateUtility.getLastInnerFactoryGeofenceEnteredTimeRuntimeConfig() == 0L && isWithinFactoryGeofenceMeasuringCutOff(rtLocation, it)) {
                    // Entered inner factory geofence
                    tripStateUtility.setLastInnerFactoryGeofenceEnteredTimeRuntimeConfig(System.currentTimeMillis())
                }

                // The cut-off is the inner fence plus 400 m, so 500 m by default. Once a trip has
                // started and the driver is beyond it, accumulation stops for good.
                if (tripStateUtility.isTripStartedRuntimeConfig() && !isWithinFactoryGeofenceMeasuringCutOff(rtLocation, it)) {
                    // Trip started but not within KPI measuring circle. Stop accumulating time within geofence:
                    tripStateUtility.setStopAccumulatingInnerFactoryGeofenceTimeRuntimeConfig(true)
                } else {
                    // Because of short-circuiting, leftInnerFactoryFence, which flips a stored
                    // flag, runs only after an entry time has been recorded. The entry time is not
                    // reset on leaving; the next entry overwrites it.
                    if (tripStateUtility.getLastInnerFactoryGeofenceEnteredTimeRuntimeConfig() != 0L && leftInnerFactoryFence(
                            rtLocation,
                            it
                        )
                    ) {
                        // Left inner factory geofence
                        // Add time spent within geofence: Current time - (minus) last time entered inner factory geofence
                        val now = System.currentTimeMillis()
                        // Integer division truncates to whole seconds, so 2,999 ms adds 2.
                        tripStateUtility.addToTotalSecondsInFactoryGeofenceRuntimeConfig((now - tripStateUtility.getLastInnerFactoryGeofenceEnteredTimeRuntimeConfig()) / 1_000)
                    } else if (enteredInnerFactoryFence(rtLocation, it)) {
                        // Entered inner factory geofence
                        tripStateUtility.setLastInnerFactoryGeofenceEnteredTimeRuntimeConfig(System.currentTimeMillis())
                    }
                }
            }?: run {
                LogUtility.w(
                    TAG,
                    "Factory location is null, not accumulating inner factory geofence time"
                )
            }
        }



    }

    /**
     * This is edge-triggered: it returns true only on the first fix outside the inner fence while
     * the stored left flag is false, and then sets that flag. Together with
     * enteredInnerFactoryFence it toggles the one flag between left and inside.
     */
    private fun leftInnerFactoryFence(rtLocation: Location, factoryLocation: Location): Boolean {
        if (!tripStateUtility.getDriverLastLeftTheFactoryRuntimeConfig() && !isWithinInnerFactoryFence(
                rtLocation,
                factoryLocation
            )
        ) {
            // Mark that the driver has left, so this only triggers once until the driver re-enters the fence.
            tripStateUtility.setDriverLastLeftTheFactoryRuntimeConfig(true)
            return true
        }
        return false
    }

    /**
     * This returns true only on the first fix back inside after a recorded leave, and clears the
     * flag so the next leave can fire again.
     */
    private fun enteredInnerFactoryFence(rtLocation: Location, factoryLocation: Location): Boolean {
        if (tripStateUtility.getDriverLastLeftTheFactoryRuntimeConfig() && isWithinInnerFactoryFence(
                rtLocation,
                factoryLocation
            )
        ) {
            tripStateUtility.setDriverLastLeftTheFactoryRuntimeConfig(false)
            return true
        }
        return false
    }

    /**
     * An exit time of 0 means no exit has been recorded, and the result is false. Example: exit at
     * t and now at t+301,000 ms; 301,000 is more than 300,000, so the result is true.
     */
    private fun isMinDeliveryTimeExceed(): Boolean {
        val factoryFenceExitTime =
            tripStateUtility.getFactoryFenceExitTimeRuntimeConfig()
        LogUtility.i(
            TAG,
            "isMinDeliveryTimeExceed() >> Now: ${System.currentTimeMillis()}  factoryFenceExitTime: $factoryFenceExitTime time elapsed in sec: ${(System.currentTimeMillis() - factoryFenceExitTime) / 1000}"
        )
        // The threshold is 5 × 60 × 1000 = 300,000 ms, and the comparison is strictly greater.
        return factoryFenceExitTime != 0L && (System.currentTimeMillis() - factoryFenceExitTime > MIN_DELIVERY_TIME_THRESHOLD_IN_MINUTES * 60 * 1000)
    }

    /**
     * The trip state change is made by WorkDayTracking; this only adds the spoken confirmation.
     */
    private fun startTheTrip() {
        workDayTracking.startTrip()
        speakOut("Trip started.")

    }

    /**
     * Like startTheTrip, this delegates to WorkDayTracking and then speaks.
     */
    private fun endTheTrip() {
        workDayTracking.endTrip()
        speakOut("Trip completed.")

    }

    /**
     * From API 29 on, the platform no longer calls this callback, so on those devices these
     * warnings never appear.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        when (status) {
            LocationProvider.OUT_OF_SERVICE -> LogUtility.w(
                TAG,
                "#OUT_OF_SERVICE"
            )
            LocationProvider.TEMPORARILY_UNAVAILABLE -> LogUtility.w(
                TAG,
                "#TEMPORARILY_UNAVAILABLE"
            )
        }
    }

    override fun onProviderEnabled(provider: String) {
        LogUtility.i(TAG, "onProviderEnabled()")
    }

    override fun onProviderDisabled(provider: String) {
        LogUtility.i(TAG, "onProviderDisabled()")
    }

    /**
     * This returns true only when the fix is within 3 km and inside the inner fence, and it marks
     * been-to-factory in that case. Outside the inner fence but within 3 km, it records the exit
     * time once per leave, the first time after a visit. A fix beyond 3 km records nothing.
     */
    private fun isInnerFactoryFence(rtLocation: Location, factoryLocation: Location): Boolean {
        if (isCloseToFactory(rtLocation)) {
            if (isWithinInnerFactoryFence(rtLocation, factoryLocation)) {

                LogUtility.i(
                    TAG,
                    "In factory inner fence. factoryFenceExitTime: ${tripStateUtility.getFactoryFenceExitTimeRuntimeConfig()}"
                )

                tripStateUtility.setBeenToFactoryRuntimeConfig(true)

                return true
            } else {
                // Both conditions are needed: without the been-to-factory check, a trip starting
                // away from the factory would record an exit time it never had.
                if (!tripStateUtility.getDriverLeftTheFactoryRuntimeConfig() && tripStateUtility.getBeenToFactoryRuntimeConfig() == true) {
                    // This indicates that we have left the factory and no need to set factoryFenceExitTime.
                    // for every location update for the same trip. If driver re-enters the fence set isDriverLeftTheFactory = false.
                    val factoryFenceExitTime = System.currentTimeMillis()
                    tripStateUtility.setFactoryFenceExitTimeRuntimeConfig(factoryFenceExitTime)
                    tripStateUtility.setDriverLeftTheFactoryRuntimeConfig(true)
                    LogUtility.i(
                        TAG,
                        "factoryFenceExitTime: $factoryFenceExitTime"
                    )
                }
            }
        }
        return false
    }

    /* -------------------------------------------------------------------------------------------------------*
    * "Inner Factory Fence" is defined either by the factory as a custom attribute OR uses a default value of 100m:
    * -------------------------------------------------------------------------------------------------------*/
    private fun isWithinInnerFactoryFence(
        rtLocation: Location,
        factoryLocation: Location
    ): Boolean {
        // The extras are always set by getFactoryLocation. Without "Inf" the fence is 100 m; with
        // Inf = 150, a fix 149 m away counts as inside and one 150 m away does not.
        return rtLocation.distanceTo(factoryLocation) < factoryLocation.extras!!.getInt(
            "InnerFence",
            DEFAULT_INNER_FACTORY_FENCE_IN_METERS
        )
    }


    private fun isWithinFactoryGeofenceMeasuringCutOff(
        rtLocation: Location,
        factoryLocation: Location
    ): Boolean {
        // By default the cut-off is 100 + 400 = 500 m; with Inf = 150 it is 550 m.
        return rtLocation.distanceTo(factoryLocation) < (factoryLocation.extras!!.getInt(
            "InnerFence",
            DEFAULT_INNER_FACTORY_FENCE_IN_METERS
        ) + ADDITIONAL_FACTORY_GEOFENCE_MEASURING_CUT_OFF_DISTANCE_IN_METERS)
    }

    private fun isCloseToFactory(rtLocation: Location): Boolean {
        // This parses the factory location again instead of taking one as a parameter; the return
        // statements inside let and run return from isCloseToFactory itself.
        return getFactoryLocation()?.let {
            if (rtLocation.distanceTo(it) < CLOSE_FACTORY_DISTANCE_IN_METERS) {
                LogUtility.i(
                    TAG,
                    "Distance to Factory: ${rtLocation.distanceTo(it)}"
                )
                return true
            }
            return false
        } ?: run {
            LogUtility.w(TAG, "Factory location is null;")
            return false
        }

    }

    /**
     * This runs only for a started trip with delivery done and the outer fence not yet left. A
     * latitude or longitude of 0.0 is treated as no vehicle known. Beyond 500 m it records the
     * exit time and sets the left flag, which stops later calls; at 40 m or less it refreshes the
     * last inner-fence time.
     */
    private fun checkDistanceToLeaveInnerAndOuterFence(rtLocation: Location) {

        if (tripStateUtility.getClosestVehicleLocationLatitudeRuntimeConfig() != 0.toDouble()) {
            if (tripStateUtility.getClosestVehicleLocationLongitudeRuntimeConfig() != 0.toDouble()) {

                val closestVehicleLocation = Location("")
                closestVehicleLocation.latitude =
                    tripStateUtility.getClosestVehicleLocationLatitudeRuntimeConfig()
                closestVehicleLocation.longitude =
                    tripStateUtility.getClosestVehicleLocationLongitudeRuntimeConfig()
                // toInt truncates, so 40.9 m becomes 40 and counts as inside the 40 m inner fence.
                val closestVehicleDistance = rtLocation.distanceTo(closestVehicleLocation).toInt()
                LogUtility.i(
                    TAG,
                    "checkDistanceToLeaveInnerAndOuterFence(): $closestVehicleDistance"
                )
                if (closestVehicleDistance > OUTER_FENCE_IN_METERS) {
                    tripStateUtility.setOuterFenceExitTimeRuntimeConfig(System.currentTimeMillis())
                    tripStateUtility.setLeftOuterFenceRuntimeConfig(true)
                }
                if (closestVehicleDistance <= INNER_FENCE_IN_METERS) {
                    tripStateUtility.setLastInnerFenceTimeRuntimeConfig(System.currentTimeMillis())
                }

            }
        }

    }

    /**
     * Example: the last fetch was at t; a fix at t+45 s returns early because 45 ≤ 60, and a fix
     * at t+61 s fetches again. While no vehicle coordinates are stored, a fetch is tried on every
     * fix that reaches this method.
     */
    private fun checkDropOfLocation(rtLocation: Location) {

        /* ---------------------------------------------- *
        * isRunningGetClosestVehicleRequest is attribute indicate if request is running or not
        *
        * Once a closest vehicle location is known, it is fetched again at most once per
        * VEHICLE_LOCATION_FETCH_TIME_INTERVAL_IN_SECONDS.
        * */
        if (tripStateUtility.getClosestVehicleLocationLatitudeRuntimeConfig() != 0.toDouble()) {
            if (tripStateUtility.getClosestVehicleLocationLongitudeRuntimeConfig() != 0.toDouble()) {
                if (lastClosestVehicleFetchTime != 0L) {
                    val timePassed =
                        (System.currentTimeMillis() - lastClosestVehicleFetchTime) / 1000

                    if (timePassed <= VEHICLE_LOCATION_FETCH_TIME_INTERVAL_IN_SECONDS) {
                        return
                    }
                }
            }
        }
        LogUtility.i(
            TAG,
            "lastClosestVehicleFetchTime:" + (System.currentTimeMillis() - lastClosestVehicleFetchTime) / 1000
        )


        // The new Job is a child of serviceJob, so onDestroy's cancel reaches this coroutine. The
        // Main dispatcher means the result is written back on the main thread.
        val job = Job(serviceJob)
        val uiScope = CoroutineScope(job + Dispatchers.Main)

        // The flag is raised inside getClosestVehicle, not here, so it only blocks launches that
        // come after that coroutine has started running.
        if (!isRunningGetClosestVehicleRequest) {
            uiScope.launch {
                val closestVehicle = getClosestVehicle(rtLocation)
                LogUtility.i(
                    TAG,
                    "Retrieved closest vehicle data"
                )
                // A null result leaves the stored vehicle id and coordinates unchanged.
                closestVehicle?.let {

                    LogUtility.i(
                        TAG,
                        "Vehicle data : $it"
                    )
                    val closestVehicleId: Int? = it.vehicleId
                    // getClosestVehicle only returns DTOs whose vehicleId, latitude and longitude
                    // are all non-null, which is what these !! assertions rely on.
                    tripStateUtility.setClosestVehicleLocationLatitudeRuntimeConfig(
                        it.latitude!!
                    )
                    tripStateUtility.setClosestVehicleLocationLongitudeRuntimeConfig(
                        it.longitude!!
                    )

                    // When a different vehicle becomes the closest one, its outer-fence time is
                    // reset and the no-trip prompt is re-armed, so the driver can be prompted
                    // again for that vehicle.
                    if (tripStateUtility.getClosestVehicleIdRuntimeConfig() != closestVehicleId) {
                        tripStateUtility.setClosestVehicleIdRuntimeConfig(closestVehicleId!!)
                        tripStateUtility.setOuterFenceTimeRuntimeConfig(0)
                        tripStateUtility.setNotifyNoTripRuntimeConfig(true)
                    }
                }
            }
        } else {
            LogUtility.i(
                TAG,
                "Currently retrieving closest vehicle data, so not requesting again."
            )
        }
        // This is updated every time this point is reached, including when no request was launched
        // because one was already running.
        lastClosestVehicleFetchTime = System.currentTimeMillis()

    }

    /**
     * This works only from stored vehicle coordinates; if they are 0.0 it does nothing. Inside the
     * 500 m outer fence with no trip, it prompts once per vehicle. With a trip, it records the
     * first outer-fence entry and, within 40 m, marks delivery done.
     */
    private fun checkDistanceToDropLocation(rtLocationHere: Location) {

        if (tripStateUtility.getClosestVehicleLocationLatitudeRuntimeConfig() != 0.toDouble()) {
            if (tripStateUtility.getClosestVehicleLocationLongitudeRuntimeConfig() != 0.toDouble()) {

                //distance between closestvehicle and dropvecile

                val closestVehicleLocation = Location("")
                closestVehicleLocation.latitude =
                    tripStateUtility.getClosestVehicleLocationLatitudeRuntimeConfig()
                closestVehicleLocation.longitude =
                    tripStateUtility.getClosestVehicleLocationLongitudeRuntimeConfig()
                val closestVehicleDistance =
                    rtLocationHere.distanceTo(closestVehicleLocation).toInt()
                LogUtility.i(
                    TAG,
                    "closestVehicle ID :" + tripStateUtility.getClosestVehicleIdRuntimeConfig()
                            + " closestVehicle Distance:" + closestVehicleDistance
                )

                if (isInOuterFence(closestVehicleDistance)) {
                    LogUtility.i(
                        TAG,
                        "Vehicle  is in Outer fence"
                    )
                    /*----------------------------------------------------------------
                    *
                    * If no Trip is started , notify the driver to start the trip
                    * for the detected Vehicle
                    *
                    *----------------------------------------------------------------*/

                    if (!tripStateUtility.isTripStartedRuntimeConfig()) {
                        // The flag is cleared before prompting, so the voice prompt and dialog
                        // fire once; only a change of closest vehicle id in checkDropOfLocation
                        // sets it again.
                        if (tripStateUtility.getNotifyNoTripRuntimeConfig()) {
                            tripStateUtility.setNotifyNoTripRuntimeConfig(false)
                            speakOut("No active trip found. Please create the trip manually.")
                            val intent =
                                Intent(this, AddNewTripActivityDialog::class.java)
                            val bundle = Bundle()
                            bundle.apply {
                                putInt(
                                    "formId",
                                    workDayTracking.workDayFormIdRuntimeConfig
                                )
                                putInt(
                                    "funcNameId",
                                    workDayTracking.functionTypeIdRuntimeConfig
                                )
                                putBoolean(
                                    "isRepeatable",
                                    true
                                )
                                putBoolean(
                                    "isSubform",
                                    true
                                )
                                // The index is stored before putLong reads it, so the dialog
                                // receives the same millis value as the runtime config.
                                workDayTracking.tripIndexRuntimeConfig = System.currentTimeMillis()
                                putBoolean(
                                    "isAddNew",
                                    true
                                )
                                putLong(
                                    "index",
                                    workDayTracking.tripIndexRuntimeConfig
                                ) // Current time
                                putString(
                                    "guid",
                                    workDayTracking.workOrderGuidRuntimeConfig
                                )
                                putString(
                                    "functionName",
                                    this@TripLocationService.getString(R.string.new_trip)
                                )
                            }
                            // FLAG_ACTIVITY_NEW_TASK is required when a Service, which is not an
                            // Activity context, starts an activity.
                            intent.apply {
                                putExtras(bundle)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                            }
                            LogUtility.w(
                                TAG,
                                "No trip, start new with: FormId:" + workDayTracking.workDayFormIdRuntimeConfig
                            )
                            this@TripLocationService.startActivity(intent)
                        }
                    }

                    if (tripStateUtility.isTripStartedRuntimeConfig()) {
                        // A zero value means not yet entered, so only the first fix inside the
                        // outer fence is timestamped.
                        if (tripStateUtility.getOuterFenceTimeRuntimeConfig() == 0L) {
                            tripStateUtility.setOuterFenceTimeRuntimeConfig(System.currentTimeMillis())
                        }
                        // Example: at 35 m, 35 ≤ 40 so delivery is marked done; at 45 m only the
                        // outer-fence handling above applies.
                        if (isInInnerFence(closestVehicleDistance)) {
                            LogUtility.i(
                                TAG,
                                "Vehicle  is in inner fence"
                            )
                            tripStateUtility.setInnerFenceTimeRuntimeConfig(System.currentTimeMillis())
                            setDeliveryDone(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * On API 26 and above, the channel-based notification with id 2 is used, and it has no content
     * intent. Below 26, a legacy notification with id 1 is built; tapping it opens LoginActivity
     * in a fresh task.
     */
    private fun showNotification() {

        // FLAG_IMMUTABLE exists only from API 23, so older versions pass 0.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            0
        }

        val intent = Intent(this, LoginActivity::class.java)
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, flag)
        val icon = BitmapFactory.decodeResource(
            resources,
            R.drawable.ic_stat_inspection_100
        )

        val notification: Notification

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground()
        } else {
            notification = Notification.Builder(this)
                .setContentTitle("Qualebex GPS Service")
                .setTicker("Qualebex GPS Service")
                .setContentText("App is running in background")
                .setSmallIcon(R.drawable.ic_stat_inspection_100)
                .setLargeIcon(
                    Bitmap.createScaledBitmap(
                        icon,
                        128,
                        128,
                        false
                    )
                )
                .setContentIntent(pendingIntent)
                .setOngoing(true).build()

            startForeground(
                1,
                notification
            )
        }

        LogUtility.i(
            TAG,
            "Showing notification"
        )
    }

    /**
     * Creating a channel whose id already exists creates nothing new, so calling this on every
     * start command is harmless. IMPORTANCE_NONE keeps the ongoing notification from making sound
     * or showing a pop-up.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun startMyOwnForeground() {
        val NOTIFICATION_CHANNEL_ID = "trip_channel"
        val channelName = getString(R.string.notification_channel_gps_trip_service)

        val chan = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            channelName, NotificationManager.IMPORTANCE_NONE
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        manager.createNotificationChannel(chan)

        val notificationBuilder = Notification.Builder(
            this,
            NOTIFICATION_CHANNEL_ID
        )
        val notification = notificationBuilder.setOngoing(true)
            .setSmallIcon(R.drawable.ic_stat_inspection_100)
            .setContentTitle("App is running in background")
            .setPriority(Notification.PRIORITY_LOW)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()

        // startForeground needs a non-zero id; using the same id on each start replaces the
        // existing notification.
        startForeground(2, notification)
    }

    /********** TextToSpeech **********/

    override fun onInit(status: Int) {
        // Only US English is requested. If it is missing or unsupported, or init fails, isTTS
        // stays false and every speakOut call does nothing.
        if (status == TextToSpeech.SUCCESS) {
            val result = textToSpeech!!.setLanguage(Locale.US)
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                LogUtility.e(
                    TAG,
                    "tts: This Language is not supported"
                )
            } else {
                isTTS = true
            }
        } else {
            LogUtility.e(
                TAG,
                "tts: Initialization Failed!"
            )
        }
    }

    private fun speakOut(text: String) {
        if (isTTS)
            // QUEUE_FLUSH interrupts whatever is being spoken, so the newest phrase always wins.
            textToSpeech!!.speak(text, TextToSpeech.QUEUE_FLUSH, null)
    }

    /**
     * The request runs on the IO dispatcher and the in-flight flag brackets it. The response body
     * is kept only when validateResponse accepts it, and the result is then filtered so that only
     * DTOs with all three fields set come back.
     */
    private suspend fun getClosestVehicle(vehicleLocation: Location): ClosestVehicleDataDto? {
        return withContext(Dispatchers.IO) {
            isRunningGetClosestVehicleRequest = true
            val auth = Auth(this@TripLocationService)
            val dto = RetrofitNetworkManager.performRequest(
                TAG,
                Connectivity(this@TripLocationService),
                true
            ) {
                // The coordinates sent are the device's current fix, despite the parameter's name,
                // together with the session key.
                val response = tripService.getClosestVehicle(
                    auth.sesKey,
                    vehicleLocation.latitude,
                    vehicleLocation.longitude
                )
                var data: ClosestVehicleDataDto? = null

                response.body()?.let { result ->
                    if (RetrofitNetworkManager.validateResponse(
                            auth,
                            TAG,
                            response.code(),
                            result.responseStatus,
                            response.raw()
                        )
                    ) {
                        data = result.data
                    }
                }
                data
            }
            val closestVehicle = dto?.let {
                // A DTO missing any of the three values becomes null, so callers never see partial
                // vehicle data.
                if (it.vehicleId != null && it.latitude != null && it.longitude != null) {
                    it
                } else {
                    LogUtility.w(
                        TAG,
                        "getClosestVehicle >> Vehicle is missing values. VehicleId: ${it.vehicleId}, latitude: ${it.latitude}, longitude: ${it.longitude}"
                    )
                    null
                }
            }
            // This is cleared before returning, so the next fix that passes the throttle may
            // launch a new fetch.
            isRunningGetClosestVehicleRequest = false

            closestVehicle
        }
    }

    /**
     * The comparison is inclusive: exactly 40 m counts as inside.
     */
    private fun isInInnerFence(closestVehicleDistance: Int): Boolean =
        closestVehicleDistance <= INNER_FENCE_IN_METERS

    /**
     * The comparison is inclusive: exactly 500 m counts as inside the outer fence.
     */
    private fun isInOuterFence(closestVehicleDistance: Int): Boolean =
        closestVehicleDistance <= OUTER_FENCE_IN_METERS

    companion object {
        private const val TAG = "TripLocationService"

        /**
         * It is public so callers can write the same runtime config key that onStartCommand reads.
         */
        const val HAS_NO_PAVER_RUNTIME_CONFIG_KEY = "HAS_NO_PAVER"

        /**
         * This is the minimum movement passed to requestLocationUpdates.
         */
        private const val MIN_DISTANCE_IN_METERS = 2
        /**
         * Converted to milliseconds (5000) for the minimum update interval.
         */
        private const val GPS_FETCH_TIME_IN_SECONDS = 5

        private const val DEFAULT_INNER_FACTORY_FENCE_IN_METERS = 100

        // Added to the inner factory fence to get the cut-off within which the time spent at the factory is measured.
        private const val ADDITIONAL_FACTORY_GEOFENCE_MEASURING_CUT_OFF_DISTANCE_IN_METERS = 400

        // The factory fences are only evaluated for trip start/end within this distance to the factory.
        private const val CLOSE_FACTORY_DISTANCE_IN_METERS = 3_000;
        /**
         * In isMinDeliveryTimeExceed this becomes 300,000 ms.
         */
        private const val MIN_DELIVERY_TIME_THRESHOLD_IN_MINUTES = 5

        /**
         * This is the throttle for refetching the closest vehicle once its coordinates are known.
         */
        private const val VEHICLE_LOCATION_FETCH_TIME_INTERVAL_IN_SECONDS = 60
        private const val OUTER_FENCE_IN_METERS = 500
        private const val INNER_FENCE_IN_METERS = 40

        /**
         * This only starts the service; trips themselves begin in onLocationChanged, and only if
         * the work day is started.
         */
        @JvmStatic
        fun startTrip(context: Context) {
            val intent = Intent(
                context,
                TripLocationService::class.java
            )
            context.startService(intent)
        }

        /**
         * Stopping the service leads to onDestroy, which releases the wake lock, removes location
         * updates and cancels pending fetches.
         */
        @JvmStatic
        fun stopTrip(context: Context) {
            val intent = Intent(
                context,
                TripLocationService::class.java
            )
            context.stopService(intent)
        }
    }
}

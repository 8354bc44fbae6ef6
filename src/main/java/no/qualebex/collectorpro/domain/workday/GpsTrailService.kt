/*
 * Records the device's GPS trail to text files while a running-inspection flag in the runtime
 * config is set, and hands finished files to an uploader or, when offline, to a queue table.
 * onStartCommand calls start(), which loads the write interval and smart-GPS thresholds, fixes the
 * inspection start time, checks the 48-hour limit, goes foreground and registers this service for
 * GPS updates. Each fix passes through onLocationChanged, which filters by accuracy, pause state
 * and either a fixed interval or the smart thresholds, then writeGpsForInspection and
 * appendToFile. appendToFile calls createGpsFile, which rotates the file every five minutes
 * through queueCurrentFile. Timing fields, the current file and the RunTimeConfig keys are shared
 * by these steps, and onDestroy queues the last file before clearing any keys.
 */
package no.qualebex.collectorpro.domain.workday

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationProvider
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.os.PowerManager

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import dagger.hilt.android.AndroidEntryPoint

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import javax.inject.Inject

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.dataupload.uploaders.GpsFileUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.RegistrationUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.UploadGpsFile
import no.qualebex.collectorpro.domain.dataupload.uploaders.UploadRegistration
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.QueueDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.utilities.AndroidPermissionUtility
import no.qualebex.collectorpro.domain.utilities.TimeUtility
import no.qualebex.collectorpro.ui.login.LoginActivity

import org.json.JSONException
import org.json.JSONObject
import no.qualebex.collectorpro.Config

@AndroidEntryPoint(Service::class)
class GpsTrailService : Hilt_GpsTrailService(), LocationListener {
    /**
     * Acquired in onCreate and released only in onDestroy, so it is held for the whole life of the
     * service.
     */
    private lateinit var wl: PowerManager.WakeLock
    private lateinit var lm: LocationManager
    /**
     * The writable database is shared with FunctionDao and QueueDao for the stop record and
     * offline queue entries.
     */
    private lateinit var db: SQLiteDatabase
    private lateinit var rtc: RunTimeConfig
    private lateinit var simpleDateFormat: SimpleDateFormat
    private lateinit var auth: Auth
    /**
     * Location.time in milliseconds of the last fix written to the trail. A value of 0 means
     * nothing has been written yet, so the next accurate fix is written at once.
     */
    private var lastGpsWriteTime: Long = 0
    /**
     * Reference fix for the smart-GPS comparisons. It is seeded with the first accurate fix and
     * then replaced by each written fix, so distance, speed and bearing are measured against the
     * last written point.
     */
    private var firstLocationAfterWritingToFile: Location? = null
    /**
     * Null until the first line is appended. Replaced by a new file on each five-minute rotation.
     */
    private var gpsFile: File? = null
    /**
     * Wall-clock milliseconds at which the current rotation period began. A value of 0 means the
     * rotation timer has not started.
     */
    private var lastFileRenameTime: Long = 0
    /**
     * Location.time of the last out-of-accuracy marker, used to throttle those markers.
     */
    private var lastAccuracyMarkerTime: Long = 0
    /**
     * Keeps one pause marker per pause stretch. It is cleared when an accurate fix arrives while
     * the inspection is not paused.
     */
    private var pauseAppended = false
    /**
     * Added to each generated file name and increased afterwards, so two names made in the same
     * millisecond still differ. It restarts at 1 for each service instance.
     */
    private var fileNameSuffix = 1
    /**
     * Set after one offline queue entry is added, so later rotations without a fast connection add
     * no further entries. Cleared when a fast-connection upload is launched.
     */
    private var gpsUploadNoInternetError = false
    /**
     * Stays 0 until start() reads it. It serves both as the fixed write interval and as the
     * throttle for accuracy markers.
     */
    private var trailTimeIntervalInSeconds = 0
    /**
     * This field and the three thresholds below are loaded only when smart GPS is enabled.
     * Otherwise the thresholds keep their last values, which start at 0.
     */
    private var smartGpsIsEnabled = false
    private var smartGpsMaxDistanceInMeters = 0
    private var smartGpsMaxAccelerationInKMH = 0
    private var smartGpsMaxBearingInDegrees = 0

    @Inject
    lateinit var registrationUploader: RegistrationUploader

    @Inject
    lateinit var gpsFileUploader: GpsFileUploader

    // Inspection
    private var inspectionsGuid: String? = null
    /**
     * The binder hands in-process clients this service instance through MyBinder.service.
     */
    private val myBinder: IBinder = MyBinder()
    override fun onBind(intent: Intent?): IBinder {
        return myBinder
    }

    override fun onCreate() {
        super.onCreate()
        LogUtility.i(TAG, "onCreate()")
        // The flag is static, so it must be reset here. Otherwise a stopGpsTrail call aimed at an
        // earlier instance would make this one clear the runtime keys when it is destroyed.
        cleanUpRuntimeConfigInOnDestroy = false

        //*********************************
        //*** Make system awake always ****
        //*********************************
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Collector:GPSTrail")
        // The wake lock is acquired without a timeout, so the CPU stays awake until onDestroy
        // releases it.
        wl.acquire()
        lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        db = DatabaseHelper.getInstance(this).getMyWritableDatabase()

        //****************************
        //Set GPS update criteria
        //****************************
        val criteria = Criteria()
        criteria.accuracy = Criteria.ACCURACY_FINE
        lm.getBestProvider(criteria, true)
        // The same format constant is passed to TimeUtility in checkTimeAndStop, so the stored
        // start time can be parsed back with it. It also formats every timestamp in the trail
        // file.
        simpleDateFormat = SimpleDateFormat(Config.DATETIME_FORMAT_WITH_SEC)
        rtc = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        auth = Auth(this)
    }

    /**
     * Every start command reruns start(). START_STICKY asks the system to recreate the service
     * after it is killed, and start() then rebuilds its state from the runtime config.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogUtility.i(TAG, "onStartCommand(): Start id: $startId")
        start()

        return START_STICKY
    }

    /**
     * Does nothing unless isInspectionRunning is true. In that case the service stays started but
     * registers no location updates and posts no notification.
     */
    private fun start() {
        val isInspectionRunning = rtc.getBoolean("isInspectionRunning", false)
        LogUtility.i(TAG, "Start called, is inspection running: $isInspectionRunning")
        if (isInspectionRunning) {
            // Falls back to 20 seconds when the key is missing.
            trailTimeIntervalInSeconds = rtc.getInt(RTC_KEY_GPS_INTERVAL, DEFAULT_TRAIL_TIME_INTERVAL_IN_SECONDS)
            LogUtility.i(TAG, RTC_KEY_GPS_INTERVAL + ": " + trailTimeIntervalInSeconds)
            smartGpsIsEnabled = rtc.getBoolean(RTC_KEY_GPS_SMART_GPS_IS_ENABLED, false)
            LogUtility.i(TAG, RTC_KEY_GPS_SMART_GPS_IS_ENABLED + ": " + smartGpsIsEnabled)
            if (smartGpsIsEnabled) {
                smartGpsMaxDistanceInMeters = rtc.getInt(RTC_KEY_GPS_MAX_DISTANCE, DEFAULT_MAX_DISTANCE_IN_METERS)
                LogUtility.i(TAG, RTC_KEY_GPS_MAX_DISTANCE + ": " + smartGpsMaxDistanceInMeters)
                smartGpsMaxAccelerationInKMH = rtc.getInt(RTC_KEY_GPS_MAX_ACCELERATION, DEFAULT_MAX_ACCELERATION_IN_KMH)
                LogUtility.i(TAG, RTC_KEY_GPS_MAX_ACCELERATION + ": " + smartGpsMaxAccelerationInKMH)
                smartGpsMaxBearingInDegrees = rtc.getInt(RTC_KEY_GPS_MAX_BEARING, DEFAULT_MAX_BEARING_IN_DEGREES)
                LogUtility.i(TAG, RTC_KEY_GPS_MAX_BEARING + ": " + smartGpsMaxBearingInDegrees)
            }

            // Get running inspections guid
            inspectionsGuid = rtc.getString("RunningInspectionGuid", "")
            // The start time must be set before the 48-hour check so that a new inspection is
            // measured from now. stopSelf in that check only requests the stop, so the
            // notification and location registration still run in this call.
            setStartTime()
            checkTimeAndStop()
            showNotification()
            if (AndroidPermissionUtility.hasLocationPermission(this)) {
                // Removes any earlier registration of this listener, so a repeated start command
                // applies the new interval instead of keeping the old request.
                lm.removeUpdates(this)
                val interval = if (smartGpsIsEnabled) MIN_TIME_IN_SECONDS_SMART_GPS else MIN_TIME_IN_SECONDS
                // With smart GPS the request is 2 × 1000 = 2000 ms; otherwise it is 10 × 1000 =
                // 10000 ms. Both modes use a 2-metre minimum distance and read from GPS_PROVIDER
                // only.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, (interval * 1000).toLong(), MIN_DISTANCE_IN_METERS.toFloat(), this)
            }
        }
    }

    /**
     * We only update the start time when the inspection GUID changes
     */
    private fun setStartTime() {
        // The stored start time is left alone when the same GUID restarts. This lets the 48-hour
        // limit span service restarts for one inspection.
        if (inspectionsGuid != rtc.getString("LastInspectionGuid", "")) {
            val current = Date()
            rtc.setString("LastInspectionGuid", inspectionsGuid)
            rtc.setString("GpsTrailServiceStartTime", simpleDateFormat.format(current))
        }
    }

    /**
     * Checks if 48 hours is passed
     * If so stop the inspection
     */
    private fun checkTimeAndStop() {
        val current = Date()
        // Defaults to the current time when no start time is stored, which gives a difference of
        // 0, and no stop.
        val start = rtc.getString("GpsTrailServiceStartTime", simpleDateFormat.format(current))
        val end = simpleDateFormat.format(current)
        // The difference is requested in hours ("h"). For example, a start time two days before
        // now yields 48, which meets the limit below.
        val diff = TimeUtility.getTimeDiff(start, end, Config.DATETIME_FORMAT_WITH_SEC, "h", -1)
        if (diff >= 48) {
            LogUtility.w(TAG, "checkTimeAndStop diff=$diff")
            stopInspection()
            stopSelf() // Stop the service
        }
    }

    private fun stopInspection() {
        LogUtility.i(TAG, "GPS service stopped after 48 hrs for inspection GUID : $inspectionsGuid")
        // Records the stop for the running GUID. The form id falls back to 0 when it is not
        // stored.
        FunctionDao.saveStopInspection(db, inspectionsGuid, rtc.getInt("RunningInspectionFormId", 0))
        rtc.setBoolean("isInspectionRunning", false)
        // Upload the registration
        CoroutineScope(Dispatchers.IO + Job()).launch {
            registrationUploader.actor.send(UploadRegistration(this@GpsTrailService, inspectionsGuid!!))
        }
    }

    inner class MyBinder : Binder() {
        val service: GpsTrailService
            get() = this@GpsTrailService
    }

    /**
     * Order matters here. Location updates stop before the last file is queued, so no line is
     * appended after the rename. queueCurrentFile reads RunningInspectionGuid before clearRtcData
     * can blank it; the other order would skip the upload.
     */
    override fun onDestroy() {
        LogUtility.i(TAG, "onDestroy()")
        wl.release()
        lm.removeUpdates(this)
        queueCurrentFile()
        clearRtcData()
        super.onDestroy()
    }

    /**
     * Clears the keys only after an explicit stopGpsTrail. A destroy started by the system keeps
     * them, so a sticky restart resumes the same inspection.
     */
    private fun clearRtcData() {
        if (cleanUpRuntimeConfigInOnDestroy) {
            rtc.setBoolean("isInspectionRunning", false)
            rtc.setString("RunningInspectionGuid", "")
            rtc.setInt("RunningInspectionFormId", 0)
        }
    }

    /**
     * The flag is read again for every fix, so a change by other code stops recording without
     * restarting the service.
     */
    override fun onLocationChanged(location: Location) {
        val isInspectionRunning = rtc.getBoolean("isInspectionRunning", false)
        if (isInspectionRunning) {
            // Collecting GPS + Inspection GUID
            // Minimum accuracy 200 meters
            val stringBuilder: StringBuilder
            // Accuracy is a radius in meters, so a larger value means a worse fix. The marker is
            // written at most once per trail interval, measured from the last marker written.
            if (location.accuracy > MIN_ACCURACY_IN_METERS) {
                if (lastAccuracyMarkerTime == 0L || isTimePassed(lastAccuracyMarkerTime, location.time, trailTimeIntervalInSeconds.toLong())) {
                    lastAccuracyMarkerTime = location.time
                    stringBuilder = StringBuilder("#OUT_OF_MIN_ACCURACY,")
                    // The throttle runs on Location.time, but the marker's timestamp is the
                    // current wall-clock time.
                    appendToFile(stringBuilder.append(
                            simpleDateFormat.format(System.currentTimeMillis())).toString(),
                    )
                    LogUtility.w(TAG, "#OUT_OF_MIN_ACCURACY")
                }
            } else {
                // The pause flag is checked only for accurate fixes. During a pause, an inaccurate
                // fix still writes the accuracy marker rather than the pause marker.
                val isInspectionPaused = rtc.getBoolean("isInspectionPaused", false)
                if (isInspectionPaused) {
                    if (!pauseAppended) {
                        stringBuilder = StringBuilder("#GPS_TRAIL_PAUSED,")
                        appendToFile(stringBuilder.append(
                                simpleDateFormat.format(System.currentTimeMillis())).toString(),
                        )
                        LogUtility.i(TAG, "#GPS_TRAIL_PAUSED,")
                    }
                    pauseAppended = true
                } else {
                    // Resuming clears the flag so that the next pause writes a fresh marker.
                    pauseAppended = false

                    if (smartGpsIsEnabled) {
                        // On the first accurate fix after start, the reference point is seeded
                        // here. shouldWriteToTrailFileUsingSmartGps therefore never sees null once
                        // it is reached.
                        if (firstLocationAfterWritingToFile == null) {
                            firstLocationAfterWritingToFile = location
                        }
                        // The write time and the reference fix are both updated before writing, so
                        // every later comparison measures from this written point.
                        if (lastGpsWriteTime == 0L || shouldWriteToTrailFileUsingSmartGps(location, lastGpsWriteTime)) {
                            lastGpsWriteTime = location.time
                            firstLocationAfterWritingToFile = location
                            writeGpsForInspection(location)
                            // The 48-hour limit is checked after each written fix, not on a
                            // separate timer.
                            checkTimeAndStop()
                        }
                    } else {
                        // Example with a 20-second interval: fixes whose Location.time is 19.9 s
                        // after the last write are skipped; the first at 20 s or later is written.
                        if (lastGpsWriteTime == 0L || shouldWriteToTrailFileWithoutSmartGps(lastGpsWriteTime, location.time)) {
                            lastGpsWriteTime = location.time
                            writeGpsForInspection(location)
                            checkTimeAndStop()
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes a marker only for OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE. AVAILABLE writes
     * nothing. These markers do not depend on isInspectionRunning.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        // status: OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE, AVAILABLE
        val stringBuilder: StringBuilder
        if (status == LocationProvider.OUT_OF_SERVICE) {
            LogUtility.w(TAG, "#OUT_OF_SERVICE")
            stringBuilder = StringBuilder("#OUT_OF_SERVICE,")
            appendToFile(stringBuilder.append(
                    simpleDateFormat.format(System.currentTimeMillis())).toString(),
            )
        } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            LogUtility.w(TAG, "#TEMPORARILY_UNAVAILABLE")
            stringBuilder = StringBuilder("#TEMPORARILY_UNAVAILABLE,")
            appendToFile(stringBuilder.append(simpleDateFormat.format(System.currentTimeMillis())).toString())
        }
    }

    /**
     * Enable and disable events are only logged; no marker goes into the trail file.
     */
    override fun onProviderEnabled(provider: String) {
        LogUtility.i(TAG, "onProviderEnabled()")
    }

    override fun onProviderDisabled(provider: String) {
        LogUtility.i(TAG, "onProviderDisabled()")
    }

    /**
     * Writes one line in the form "latitude,longitude,speed,bearing,formatted fix time". Speed is
     * in m/s and bearing in degrees, as Location reports them.
     */
    private fun writeGpsForInspection(location: Location) {
        // A fix is skipped only when both coordinates are exactly 0.0; one zero coordinate alone
        // is still written.
        if (location.longitude != 0.0 || location.latitude != 0.0) { // Not 0
            val stringBuilder = StringBuilder()
            stringBuilder.append(location.latitude)
                    .append(',')
                    .append(location.longitude)
                    .append(',')
                    .append(location.speed)
                    .append(',')
                    .append(location.bearing)
                    .append(',')
                    .append(simpleDateFormat.format(location.time))
            appendToFile(stringBuilder.toString())
        }
    }

    /**
     * Each call opens the file in append mode, and use closes the writer afterwards. Every line is
     * therefore on disk before the call returns, even if the process dies later.
     */
    private fun appendToFile(data: String) {
        // Called before each write, so a due five-minute rotation happens just before this line
        // and the line goes into the new file.
        createGpsFile(System.currentTimeMillis())
        // The file stays null when the stored RunningInspectionGuid differs from the GUID read in
        // start(). In that case the line is dropped.
        if (gpsFile == null) {
            LogUtility.w(TAG, "appendToFile(): (GPSFile == null)")
            return
        }
        try {
            if (!gpsFile!!.exists()) {
                gpsFile!!.createNewFile()
            }
            BufferedWriter(FileWriter(gpsFile, true)).use { bf ->
                bf.append(data)
                bf.newLine()
            }
        } catch (e: IOException) {
            LogUtility.e(TAG, e)
        }
    }

    /**
     * Writes when any one trigger fires. The checks run in this order: time, distance, speed
     * change, bearing change. Evaluation stops at the first true one, so later checks are neither
     * evaluated nor logged.
     */
    private fun shouldWriteToTrailFileUsingSmartGps(location: Location, lastUpdateTimeInSeconds: Long): Boolean {
        if (firstLocationAfterWritingToFile == null) {
            LogUtility.d(TAG, "firstLocationAfterWritingToFile is null")
            return false
        }
        val isMaxTrailTimeReached = isTimePassed(lastUpdateTimeInSeconds, location.time, trailTimeIntervalInSeconds.toLong())
        if (isMaxTrailTimeReached) {
            LogUtility.d(TAG, "Max trail write time passed")
        }
        return isMaxTrailTimeReached ||
                isMaxDistanceReached(location) ||
                isMaxSpeedChangeReached(location) ||
                isMaxDirectionChangeReached(location)
    }

    /**
     * Without smart GPS, only elapsed fix time decides whether to write.
     */
    private fun shouldWriteToTrailFileWithoutSmartGps(lastUpdateTimeInSeconds: Long, currentTime: Long): Boolean {
        val isMaxTrailTimeReached = isTimePassed(lastUpdateTimeInSeconds, currentTime, trailTimeIntervalInSeconds.toLong())
        LogUtility.d(TAG, "Max trail write time reached")
        return isMaxTrailTimeReached
    }

    /**
     * Both times are in milliseconds, and integer division turns their difference into whole
     * seconds. Example with a limit of 20: last 10000 and current 29999 give 19, which is false;
     * current 30000 gives 20, which is true. A last time of 0 is replaced by the current time, so
     * the result is true only when the limit is 0.
     */
    private fun isTimePassed(lastUpdateTimeInSeconds: Long, currentTime: Long, maxTrailTime: Long): Boolean {
        val lastTime = if (lastUpdateTimeInSeconds != 0L) lastUpdateTimeInSeconds else currentTime
        return (currentTime - lastTime) / 1000 >= maxTrailTime
    }

    private fun isMaxDistanceReached(location: Location): Boolean {
        return if (firstLocationAfterWritingToFile != null) {
            // distanceTo returns metres, so with the default of 10 a point 10.5 m from the
            // reference triggers a write.
            val distance = firstLocationAfterWritingToFile!!.distanceTo(location)
            val distanceReached = distance > smartGpsMaxDistanceInMeters
            if (distanceReached) {
                LogUtility.d(TAG, "Max distance reached: $distance")
            }
            distanceReached
        } else {
            false
        }
    }

    private fun isMaxSpeedChangeReached(location: Location): Boolean {
        return if (firstLocationAfterWritingToFile != null) {
            // Speeds are converted from m/s to km/h by multiplying by 3.6. Example: 2 m/s is 7.2
            // km/h and 5 m/s is 18 km/h, a change of 10.8, which exceeds the default of 10.
            val prevSpeedInKMH = firstLocationAfterWritingToFile!!.speed * 3.6
            val newSpeedInKMH = location.speed * 3.6
            val maxAcceleration = abs(prevSpeedInKMH - newSpeedInKMH)
            val maxSpeedReached = maxAcceleration > smartGpsMaxAccelerationInKMH
            if (maxSpeedReached) {
                LogUtility.d(TAG, "Max speed change reached: $maxAcceleration")
            }
            maxSpeedReached
        } else {
            false
        }
    }

    private fun isMaxDirectionChangeReached(location: Location): Boolean {
        return if (firstLocationAfterWritingToFile != null) {
            // Takes the shorter way round the circle. For 350° and 10°, the raw difference of 340
            // becomes |340 − 360| = 20, which is not above the default of 30.
            var bearingDiff = abs(firstLocationAfterWritingToFile!!.bearing - location.bearing)
            if (bearingDiff > 180) {
                bearingDiff = abs(bearingDiff - 360)
            }
            val maxBearingReached = bearingDiff > smartGpsMaxBearingInDegrees
            if (maxBearingReached) {
                LogUtility.d(TAG, "Max direction change reached: $bearingDiff")
            }
            maxBearingReached
        } else {
            false
        }
    }

    /**
     * The first call only creates the file and returns without starting the timer. The next call
     * starts the timer, and rotation happens on the first call at least 300 seconds after that.
     */
    private fun createGpsFile(timeNow: Long) {
        if (gpsFile == null) {
            val runningInspectionGuid = rtc.getString("RunningInspectionGuid", "")
            if (inspectionsGuid == runningInspectionGuid) {
                gpsFile = makeNewFile()
                return
            }
        }
        if (lastFileRenameTime == 0L) {
            lastFileRenameTime = timeNow
            return
        }
        // Rotation renames and queues the current file, then opens a fresh one. The new file gets
        // a new name because queueCurrentFile removes the stored gpsFileName.
        if (isTimePassed(lastFileRenameTime, timeNow, GPS_FILE_RENAME_TIME_IN_SECONDS)) {
            lastFileRenameTime = timeNow
            queueCurrentFile()
            LogUtility.i(TAG, "after queue() Size: " + gpsFile!!.length())
            try {
                LogUtility.i(TAG, "after queue() getCanonicalPath: " + gpsFile!!.canonicalPath)
                LogUtility.i(TAG, "after queue() exists: " + gpsFile!!.exists())
            } catch (e: IOException) {
                LogUtility.e(TAG, e)
            }
            gpsFile = makeNewFile()
            LogUtility.i(TAG, "After makeNewFile() Size: " + gpsFile!!.length())
            try {
                LogUtility.i(TAG, "after makeNewFile() getCanonicalPath: " + gpsFile!!.canonicalPath)
                LogUtility.i(TAG, "after makeNewFile() exists: " + gpsFile!!.exists())
            } catch (e: IOException) {
                LogUtility.e(TAG, e)
            }
        }
    }

    /**
     * Skips a file that is missing or empty, so a rotation with no new lines sends nothing.
     */
    private fun queueCurrentFile() {
        if (gpsFile == null || gpsFile!!.length() <= 0) return
        val path = gpsFile!!.absoluteFile.toString() + ".upload" // rename file to .upload..
        val isFileRenamed = gpsFile!!.renameTo(File(path)) // Rename to x.upload
        // Removing the stored name forces makeNewFile to generate a new name instead of reopening
        // this one.
        rtc.remove("gpsFileName")
        LogUtility.i(TAG, "queueCurrentFile() >> renamed to .upload: $isFileRenamed, File:${gpsFile!!.absolutePath}")
        val currentInspectionGuid = rtc.getString("RunningInspectionGuid", "")

        // Create ref JSON {"RunningInspectionIndex":1, "RunningInspectionDatafieldId"=0... }
        val ref = JSONObject()
        try {
            ref.put("RunningInspectionIndex", rtc.getLong("RunningInspectionIndex", 0))
            ref.put("RunningInspectionDatafieldId", rtc.getInt("RunningInspectionDatafieldId", 0))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Check connection and upload if possible if the file is renamed and inspection guid is not empty
        if (isFileRenamed && currentInspectionGuid != "") {
            val connectivity = Connectivity(this)
            if (connectivity.isConnectedAndFast()) {
                gpsUploadNoInternetError = false
                CoroutineScope(Dispatchers.IO + Job()).launch {
                    gpsFileUploader.actor.send(UploadGpsFile(this@GpsTrailService, currentInspectionGuid!!, ref.toString()))
                }
            } else if (!gpsUploadNoInternetError) { // only once while NO CONNECTION
                // Only the first file while offline gets a queue entry, and that entry is marked
                // with an error through its returned id. Later renamed files stay on disk as
                // .upload files without entries.
                val queueId = QueueDao.add(
                        QueueDao.QMODE_POST,
                        QueueDao.QTYPE_GPSTRAILS,
                        currentInspectionGuid,
                        ref.toString(),
                        db,
                        TAG,
                )
                QueueDao.setError(queueId, "GpsTrailService: No fast internet connection", db)
                gpsUploadNoInternetError = true
            }
        }
    }

    /**
     * Reuses the name stored in gpsFileName when there is one, so a restarted service keeps
     * appending to the same file. Otherwise it builds "<userId>-<millis>-<suffix>.txt".
     */
    private fun makeNewFile(): File {
        val millis = System.currentTimeMillis()
        val userId = auth.userId
        var fileName = rtc.getString("gpsFileName", "")
        if (fileName == "") {
            fileName = userId.toString() + "-" + millis + "-" + fileNameSuffix + ".txt"
            fileNameSuffix++
        }
        val dir = File(
                "${getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/gpstrail/${rtc.getString("RunningInspectionGuid", "1234567890")}/",
        )
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val newFile = File(dir, fileName)
        try {
            // The name is saved only when the file is newly created here. An existing file keeps
            // whatever name is already stored.
            if (!newFile.exists()) {
                newFile.createNewFile()
                rtc.setString("gpsFileName", fileName)
                LogUtility.i(TAG, "makeNewFile() >> Existing File:${newFile.absolutePath}")
            }
            LogUtility.i(TAG, "makeNewFile() >> New File:${newFile.absolutePath}")
        } catch (e: IOException) {
            LogUtility.e(TAG, e)
        }
        return newFile
    }

    /** Runs the service in the foreground with an ongoing notification  */
    private fun showNotification() {
        // Tapping the notification opens LoginActivity in a fresh task. FLAG_IMMUTABLE is passed
        // only from API 23, where that flag exists.
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_stat_inspection_100)
        // From API 26 a notification channel is needed, so that path posts its notification with
        // id 2. Older versions build it directly and post it with id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground()
        } else {
            val title = "Sample GPS Service"
            val noti = Notification.Builder(this)
                    .setContentTitle(title)
                    .setTicker(title)
                    .setContentText("App is running in background")
                    .setSmallIcon(R.drawable.ic_stat_inspection_100)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true).build()
            startForeground(1, noti)
        }
        LogUtility.i(TAG, "Showing notification")
    }

    /** Starts notification from Android O  */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun startMyOwnForeground() {
        // The channel uses IMPORTANCE_NONE. Creating a channel whose id already exists does not
        // change its importance, so this call is safe to repeat on every start.
        val channelName = getString(R.string.notification_channel_gps_trail_service)

        val chan = NotificationChannel(
                NOTIFICATION_GPS_TRAIL_CHANNEL_ID,
                channelName, NotificationManager.IMPORTANCE_NONE,
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)
        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_GPS_TRAIL_CHANNEL_ID)
        val notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_inspection_100)
                .setContentTitle("App is running in background")
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build()
        startForeground(2, notification)
    }

    /**
     * Returning false means onRebind is not called when clients bind again.
     */
    override fun onUnbind(intent: Intent): Boolean {
        return false
    }

    companion object {
        private const val TAG = "GpsTrailService"
        private const val NOTIFICATION_GPS_TRAIL_CHANNEL_ID = "gps_trail_channel"
        /**
         * 300 seconds is the file rotation period used by createGpsFile.
         */
        private const val GPS_FILE_RENAME_TIME_IN_SECONDS = 300L // = 5 Min

        /** Normal implementation  */
        private const val MIN_ACCURACY_IN_METERS = 200
        /**
         * The interval requested from GPS_PROVIDER when smart GPS is off.
         */
        private const val MIN_TIME_IN_SECONDS = 10
        private const val MIN_DISTANCE_IN_METERS = 2

        /** Smart GPS implementation  */
        private const val MIN_TIME_IN_SECONDS_SMART_GPS = 2
        /**
         * These defaults apply when the runtime config lacks the matching key. The distance is in
         * metres, acceleration is a speed difference in km/h, and bearing is in degrees.
         */
        const val DEFAULT_TRAIL_TIME_INTERVAL_IN_SECONDS = 20
        const val DEFAULT_MAX_DISTANCE_IN_METERS = 10
        const val DEFAULT_MAX_ACCELERATION_IN_KMH = 10
        const val DEFAULT_MAX_BEARING_IN_DEGREES = 30

        /** Conf keys  */
        const val RTC_KEY_GPS_INTERVAL = "GPSInterval"
        const val RTC_KEY_GPS_SMART_GPS_IS_ENABLED = "SmartGPSIsEnabled"
        const val RTC_KEY_GPS_MAX_DISTANCE = "SmartGPSMaxDistance"
        const val RTC_KEY_GPS_MAX_ACCELERATION = "SmartGpsMaxAcceleration"
        const val RTC_KEY_GPS_MAX_BEARING = "SmartGPSMaxBearing"

        /**
         * This static flag is shared by all instances. stopGpsTrail sets it and onCreate resets
         * it, and onDestroy reads it to decide whether to clear the inspection keys.
         */
        @JvmField
        var cleanUpRuntimeConfigInOnDestroy = false

        /**
         * The flag is set before stopService so that onDestroy sees it. If the service is not
         * running, it stays true until the next onCreate resets it.
         */
        @JvmStatic
        fun stopGpsTrail(context: Context) {
            cleanUpRuntimeConfigInOnDestroy = true
            val intent = Intent(context, GpsTrailService::class.java)
            context.stopService(intent)
        }
    }
}

/*
 * Records a travelled distance as a data field and keeps a GPS trail file alongside it. Pressing
 * start creates an empty trail file and binds DistanceLocationService, and the connection
 * registers this object for callbacks. Fixes passed to handleLocationData fill a two-entry window;
 * once calculation is on, calculateDistanceNew averages that window, adds the step to the running
 * total and hands the point to the actor, which appends it to the file. Stop or reset clears the
 * callbacks and unbinds; stop also shows a summary and turns the stop button into a confirmed
 * reset. getValueForField joins distance, positions, road-location texts and times into one
 * string, which setValueForField parses back when a saved value is opened.
 */
package no.qualebex.collectorpro.ui.datafields.fields

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.location.Location
import android.os.Environment
import android.os.IBinder
import android.text.TextUtils
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.roadlocation.FetchRoadLocation
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.Config

class Distance(context: Context, fieldSettings: FieldSettings, registrationId: String,
               ignoreAttributes: IntArray?) : Field(context, fieldSettings),
    DistanceLocationService.DistanceServiceCallback {

    companion object {
        /**
         * Log tag, also passed to configureDataFieldBasedOnAttributes.
         */
        private val TAG = "Distance"
    }

    private var registrationId: String
    /**
     * Sliding window of accepted fixes; handleLocationData keeps it at two entries at most, and
     * only non-null locations are added.
     */
    private val locationList: MutableList<Location?>
    /**
     * False until the window has first held two fixes; that first full window only shows the
     * starting text, and calculation begins on the next full window.
     */
    private var locationListFilled: Boolean = false

    /**
     * Anchor for distance: the last averaged position that was counted. The next average is
     * measured from it. Null before the first average and after stop or reset.
     */
    private var lastAverageMovingPosition: Location? = null
    /**
     * Sum in metres of every anchor-to-average step longer than 0.9 m since the last reset.
     */
    private var averageMovingDistance: Float = 0.toFloat()
    private var distanceIsRunning = true

    /**
     * Set from the first averaged position; with lastPosition it decides whether getValueForField
     * returns anything.
     */
    private var firstPosition: LatLng? = null
    /**
     * Set only when a step is counted, so it stays null if the device never moved more than 0.9 m
     * from the first anchor.
     */
    private var lastPosition: LatLng? = null

    private var firstPositionHp: String? = null
    private var lastPositionHp: String? = null

    private var firstPositionTime: String? = null
    private var lastPositionTime: String? = null

    private val user: Auth

    private val distanceLabel: TextView
    private val imgBlinkingIcon: ImageView

    private val firstPositionTv: TextView
    private val lastPositionTv: TextView
    private var fetchRoadLocation: FetchRoadLocation? = null
    private val txtDistance: TextView
    private val btnStart: Button
    private val btnStop: Button

    private var gpsTrailFile: File? = null
    /**
     * Single consumer on the IO dispatcher that takes messages one at a time, so no two trail
     * writes ever overlap on the file.
     */
    val actor: SendChannel<UpdateTrailIntention> = CoroutineScope(Dispatchers.IO).actor {
        for (action in channel) {
            when(action) {
                is UpdateTrailIntention.UpdateTrail -> {
                    updateTrail(action.trailLocation)
                }
            }
        }
    }

    // distance service
    private var bound: Boolean = false
    /**
     * True only while a recording is counting distance: from the second full window until stop or
     * reset. It also decides whether handleLocationData reports low accuracy.
     */
    private var doCalculate: Boolean = false
    private var distanceLocationService: DistanceLocationService? = null

    // Code to manage Service life cycle.
    private val serviceConnection: ServiceConnection = object : ServiceConnection {

        // Runs after bindService in start(); fixes reach this field only after setCallbacks has
        // run here.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            LogUtility.i(TAG, "Distance service connected")
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            val binder =
                service as DistanceLocationService.LocalBinder

            distanceLocationService = binder.getService()
            distanceLocationService?.setCallbacks(this@Distance) // register
            bound = true

        }

        // Clears the service reference so finalizeBackground does not call into a lost service,
        // and clears bound so it does not unbind again.
        override fun onServiceDisconnected(arg0: ComponentName) {
            distanceLocationService = null
            bound = false
            LogUtility.i(TAG, "Distance service disconnected")
        }
    }

    /**
     * Capability flags; they must be set before configureDataFieldBasedOnAttributes runs in init.
     */
    private fun setAvailableDataFieldAttributes() {
        super.hasIsReq = true
        super.hasDataPreview = true
        super.hasRememberLastValue = true
        super.hasReadOnly = true
    }

    init {
        value = "0.00"
        // dfTypeId is set to a fixed type number here.
        setFieldId(fieldSettings.id)
        dfTypeId = 15
        this.registrationId = registrationId

        // setup lists for calculation of distance and trail
        locationList = ArrayList()

        val customView =
            View.inflate(context, R.layout.datafield_distance, null) as LinearLayout
        // Set Title
        distanceLabel = customView.findViewById(R.id.df_title)
        imgBlinkingIcon = customView.findViewById(R.id.df_distance_indicator)
        firstPositionTv = customView.findViewById(R.id.df_distance_firstPosition)
        lastPositionTv = customView.findViewById(R.id.df_distance_lastPosition)
        // view must be assigned before setMandatoryForField, which looks up the title inside view.
        view = customView

        setAvailableDataFieldAttributes()
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)
        setMandatoryForField(isMandatory)

        user = Auth(context)
        //update fetch task
        if (user.isRoadMapEnable){
            // Created only when road mapping is enabled; each later use checks isRoadMapEnable
            // first, so the !! there is reached only after this line has run.
            fetchRoadLocation = FetchRoadLocation(context)
        }


        txtDistance = customView.findViewById(R.id.df_distance)
        txtDistance.text = value

        btnStart = customView.findViewById(R.id.df_start)
        btnStop = customView.findViewById(R.id.df_stop)

        btnStart.setOnClickListener { start() }
        // configureReadOnlyView sets the start button from isReadOnly, and the next line sets it
        // again the same way; stop stays disabled until the second full fix window.
        configureReadOnlyView()
        btnStart.isEnabled = !isReadOnly
        btnStop.isEnabled = false
    }

    /**
     * Starts a recording. The trail path is <external
     * documents>/gpstrail/<registrationId>/trail.upload. An existing file is deleted and
     * recreated, so each start begins an empty trail. IOException is only printed, and recording
     * continues.
     */
    private fun start() {
        // create trail file
        gpsTrailFile = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/" + "gpstrail" + "/" + registrationId + "/"+ "trail.upload")
        if(!gpsTrailFile!!.parentFile.exists()) {
            gpsTrailFile!!.parentFile.mkdirs()
        }
        try {
            if(!gpsTrailFile!!.exists()) gpsTrailFile!!.createNewFile() else gpsTrailFile!!.delete().also { gpsTrailFile!!.createNewFile() }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        userChangedData = true

        distanceIsRunning = true

        // start record
        val intent = Intent(context, DistanceLocationService::class.java)
        // BIND_AUTO_CREATE creates the service if needed; bound and the callback are set later in
        // onServiceConnected, not here.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

        btnStart.isEnabled = false
    }

    /**
     * Ends a recording. If no step over 0.9 m was ever counted, lastPosition is null and the field
     * is fully reset instead of keeping a summary.
     */
    private fun stop() {

        if ( lastPosition == null ) {
            // restart calculating distance
            reSet(registrationId)

            // change buttons
            btnStop.isEnabled = false
            btnStart.isEnabled = true
        } else {
            // fill last position summary
            if(user.isRoadMapEnable && fetchRoadLocation!!.canFetchRoadLocation()){
                // This reads lastAverageMovingPosition, the final anchor, so it must run before
                // that anchor is cleared further down.
                lastPositionHp = fetchRoadLocation!!.getHpFromCoordinates(lastAverageMovingPosition)
                lastPositionTv.text = lastPositionHp
            }else{
                val format = DecimalFormat("#.000000")
                val lat = format.format(lastPosition!!.latitude)
                lastPositionTv.text = lat + ", " + format.format(lastPosition!!.longitude)
            }

            doCalculate = false


            // Clears the callback and unbinds, so no further fixes change the total after stop.
            finalizeBackground()

            lastAverageMovingPosition = null

            val str = String.format(
                Locale.getDefault(),
                context.resources.getText(R.string.recorded_distance)
                    .toString(), averageMovingDistance
            )
            txtDistance.text = str

            showBlinkingIcon(false)

            // Done last so the stop button, now enabled, acts as a reset.
            changeToReset()
        }

    }

    /**
     * Changes the stop button into a reset button. Only a confirmed dialog runs reSet with the
     * current registrationId and restores the start/stop labels and state; cancel leaves
     * everything as it is.
     */
    private fun changeToReset() {
        btnStop.text = context.getString(R.string.reset)
        btnStop.setOnClickListener {
            val dialogBuilder = AlertDialog.Builder(context)
            dialogBuilder.setTitle(context.getString(R.string.app_name))
                .setMessage(R.string.distance_calculation_restart_msg)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                    reSet(registrationId)
                    btnStop.isEnabled = false
                    btnStart.isEnabled = !isReadOnly
                    btnStop.text = context.getString(R.string.stop)
                }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            val alertDialog = dialogBuilder.create()
            alertDialog.show()
        }
    }

    /**
     * A green icon that fades fully in and out every 800 ms while counting, and a static inactive
     * icon otherwise.
     */
    private fun showBlinkingIcon(display: Boolean) {
        if (display) {
            imgBlinkingIcon.setImageResource(R.drawable.green_icon_active)
            // blink animation
            val startAnimation: Animation = AlphaAnimation(1.0f, 0.0f)
            startAnimation.duration = 800
            startAnimation.interpolator = LinearInterpolator()
            startAnimation.repeatCount = Animation.INFINITE
            startAnimation.repeatMode = Animation.REVERSE
            imgBlinkingIcon.animation = startAnimation
        } else {
            imgBlinkingIcon.animation = null
            imgBlinkingIcon.setImageResource(R.drawable.green_icon_inactive)
        }
    }

    /**
     * Averages the two fixes in the window: for example latitudes 60.0000 and 60.0002 give
     * 60.0001. The first average becomes the anchor and first position. Later averages are counted
     * only when they are more than 0.9 m from the anchor. Smaller moves leave the anchor where it
     * is, so small drifts do not add up to distance.
     */
    private fun calculateDistanceNew() {
        var lat = 0.0
        var lon = 0.0
        for (location in locationList) {
            lat += location!!.latitude
            lon += location.longitude
        }
        lat /= locationList.size
        lon /= locationList.size

        // Calculate distance and do trail
        if (lastAverageMovingPosition != null ) {
            // got 2nd average position, calculate distance and add to trail

            val thisPosition = Location("New Average Moving Position")
            thisPosition.latitude = lat
            thisPosition.longitude = lon
            // The averaged point takes the time of the newest fix in the window.
            thisPosition.time = locationList.get(locationList.size-1)!!.time

            val distance = lastAverageMovingPosition!!.distanceTo(thisPosition)

            // Calculate and update moving distance
            if (distance > 0.9) {
                // For example, an anchor 0.5 m away is skipped, but if the next average is 1.2 m
                // away then 1.2 is added and that point becomes the new anchor.
                averageMovingDistance += distance
                // update calculating position
                lastAverageMovingPosition = thisPosition
                //add location to trail
                appendToTrail(thisPosition)

                lastPosition = LatLng(lastAverageMovingPosition!!.latitude, lastAverageMovingPosition!!.longitude)
                val format = SimpleDateFormat(Config.DATETIME_FORMAT_ISO)
                lastPositionTime = format.format(lastAverageMovingPosition!!.time)
            }
        } else {
            // Got first average position, update calculating position and add to trail
            lastAverageMovingPosition = Location("Last Average Moving Position")
            lastAverageMovingPosition!!.latitude = lat
            lastAverageMovingPosition!!.longitude = lon
            lastAverageMovingPosition!!.time = locationList.get(locationList.size-1)!!.time

            firstPosition = LatLng(lastAverageMovingPosition!!.latitude, lastAverageMovingPosition!!.longitude)
            val format = SimpleDateFormat(Config.DATETIME_FORMAT_ISO)
            firstPositionTime = format.format(lastAverageMovingPosition!!.time)

            if(user.isRoadMapEnable && fetchRoadLocation!!.canFetchRoadLocation()){
                firstPositionHp = fetchRoadLocation!!.getHpFromCoordinates(lastAverageMovingPosition)
                firstPositionTv.text = firstPositionHp
            }else {
                val format = DecimalFormat("#.000000")
                val str1 = format.format(firstPosition!!.latitude)
                val lat = str1
                firstPositionTv.text = lat.toString() + "," + format.format(firstPosition!!.longitude)
            }

            //add location to trail
            appendToTrail(lastAverageMovingPosition!!)
        }
        // Stores the running total as a plain float string such as "12.3". setValueForField parses
        // it directly and updates the display.
        setValueForField(averageMovingDistance.toString())
    }

    private fun appendToTrail(location: Location) {
        // Each point is sent from its own short-lived coroutine so the caller never suspends; the
        // actor does the file write.
        CoroutineScope(Job() + Dispatchers.IO).launch {
            // Send an 'UpdateTrail' intention to the actor, which writes it to the trail file
            actor.send(
                UpdateTrailIntention.UpdateTrail(
                    trailLocation = TrailLocation(location)
                )
            )
        }
    }

    override fun isEmpty(): Boolean {
        // Empty only while the first or last position is missing, which is the case
        // getValueForField returns "" for.
        return valueForField == ""
    }

    /**
     * Builds the stored value: distance, first lat,lon, last lat,lon, first and last road-location
     * text, first and last time, joined by Config.VALUE_SEPARATOR. Locale.US keeps '.' as the
     * decimal mark because ',' already separates latitude from longitude. For example value "12.3"
     * with first (60.1, 10.2) gives "12.30" and "60.100000,10.200000". Null texts or times are
     * written as "null", which the parser reads back as null.
     */
    override fun getValueForField(): String {
        val f = firstPosition
        val s = lastPosition

        if (f != null && s != null) {
            val symbols =
                DecimalFormatSymbols(Locale.US)
            val format = DecimalFormat("#.000000", symbols)

            val format1 = DecimalFormat("#.00", symbols)
            val str = format1.format(value.toFloat())

            val str2 = format.format(f.latitude)
            val str3 = format.format(f.longitude)

            val str4 = format.format(s.latitude)
            val str5 = format.format(s.longitude)

            // "#%#" separates the parts of the stored value
            return str + Config.VALUE_SEPARATOR + str2 + "," + str3 + Config.VALUE_SEPARATOR + str4 + "," + str5 + Config.VALUE_SEPARATOR + firstPositionHp +
                   Config.VALUE_SEPARATOR + lastPositionHp + Config.VALUE_SEPARATOR + firstPositionTime + Config.VALUE_SEPARATOR + lastPositionTime
        }
        return ""
    }

    /**
     * The oldest fix is removed before the accuracy check, so a rejected fix still shortens the
     * window to one. Calculation then waits for the next accepted fix to refill it.
     */
    override fun handleLocationData(location: Location) {

        if (locationList.size >= 2) {
            // delete first element in list
            locationList.removeAt(0)
        }

        // add new location if the accuracy value is equal to or less than 80 meters
        when {
            location.accuracy <= 80f -> {
                locationList.add(location)
                // calculate if two positions are collected and an earlier calculation not is running.
                // Otherwise set to 1 position collected
                if (locationList.size == 2) {
                    if (!locationListFilled) {
                        txtDistance.text = context.resources.getText(R.string.starting).toString()
                        txtDistance.setTextColor(Color.GREEN)
                    } else {
                        // This branch runs on every later refill of the window, not only the
                        // first, so the listener and button state are set again each time.
                        doCalculate = true
                        showBlinkingIcon(true)
                        btnStop.text = context.getString(R.string.stop)
                        btnStop.setOnClickListener { stop() }
                        btnStop.isEnabled = true
                    }
                    locationListFilled = true
                    if (doCalculate) {
                        calculateDistanceNew()
                    }
                }
                if (!locationListFilled) {
                    txtDistance.text = locationList.size.toString() + "/2 " + context.resources.getString(R.string.position_collected)
                    txtDistance.setTextColor(Color.YELLOW)
                }
            }
            // Low accuracy is reported only when not counting; during a recording, rejected fixes
            // are dropped without a message.
            !doCalculate -> {
                txtDistance.text = context.resources.getString(R.string.low_accuracy)
                txtDistance.setTextColor(Color.RED)
            }
        }
    }

    /**
     * Stops the service link and clears the total, window, anchor, positions, texts and times. It
     * sets the value to "0.00" and adopts newRegId, which the next start() uses in the trail path.
     */
    override fun reSet(newRegId: String) {
        this.registrationId = newRegId

        finalizeBackground()

        lastAverageMovingPosition = null
        averageMovingDistance = 0F
        locationListFilled = false
        locationList.clear()

        setValueForField("0.00")
        doCalculate=false
        lastAverageMovingPosition = null
        averageMovingDistance = 0f

        firstPosition = null
        lastPosition = null
        firstPositionHp = null
        lastPositionHp = null
        firstPositionTime = null
        lastPositionTime = null
        firstPositionTv.text = ""
        lastPositionTv.text = ""

        btnStart.isEnabled = !isReadOnly
        btnStop.isEnabled = false

    }

    /**
     * The callback is removed before unbinding so no fix arrives while the connection is being
     * torn down. unbindService is called only while bound, because Android rejects unbinding a
     * connection that is not registered.
     */
    override fun finalizeBackground() {
        // sign out from call back in distance location service
        distanceLocationService?.setCallbacks(null)
        if (bound) {
            context.unbindService(serviceConnection)
            bound = false
        }
        distanceIsRunning = false
    }

    override fun validate() {
        // A mandatory, visible field is valid only once its value is no longer zero.
        valid = !isMandatoryAndVisible() || value.toFloatOrNull() != 0f
    }

    /**
     * Set values to enable using values stored in measurement data when opening the work order.
     * @param value string containing the data for the distance field
     */
    override fun setValueForField(value: String) {
        // Empty input is ignored and leaves the current value and display unchanged.
        if (value.isEmpty()) {
            return
        }
        var devDistance = 0f
        try {
            devDistance = value.toFloat()
            this@Distance.value = value
        }catch (e:NumberFormatException){
            LogUtility.i(TAG, "NumberFormatException when setting distance value. This will happen when opening a work order with a previous distance. Parsing values from string: $value")
            // The stored summary string does not parse as a float, so it is split and restored
            // instead. Here the distance shown comes from its first part.
            devDistance = parseLocationValuesFromFormattedStringAndReturnDistance(value)
        }

        // The display shows the numeric distance through the recorded_distance format string,
        // whether the input was plain or a summary.
        val str = String.format(
            Locale.getDefault(),
            context.resources.getText(R.string.recorded_distance)
                .toString(), devDistance
        )
        txtDistance.text = str
    }

    /**
     * Parses a stored value of the form
     * distance#%#firstLat,firstLon#%#lastLat,lastLon#%#firstHp#%#lastHp#%#firstTime#%#lastTime,
     * restores the positions, road locations and times, shows them, and switches the field to the reset state.
     * @param value new distance with location descriptionText
     * @return the parsed distance
     */
    private fun parseLocationValuesFromFormattedStringAndReturnDistance(value: String): Float {
        // Expects all seven parts written by getValueForField. A position is restored only when
        // both its latitude and longitude are not "null". The label shows the road-location text
        // when there is one, and coordinates otherwise.
        val locationArray = TextUtils.split(value, Config.VALUE_SEPARATOR)
        this@Distance.value = locationArray[0]

        val firstPointDouble = TextUtils.split(locationArray[1], ",")
        val firstPointLatitude = if(firstPointDouble[0].equals( "null")) null else firstPointDouble[0].toDouble()
        val firstPointLongitude = if(firstPointDouble[1].equals("null")) null else firstPointDouble[1].toDouble()
        firstPositionHp = if(locationArray[3].equals( "null")) null else locationArray[3]
        if(firstPointLatitude != null && firstPointLongitude != null){
            firstPosition = LatLng(firstPointLatitude, firstPointLongitude)
            if(firstPositionHp != null)
                firstPositionTv.text = firstPositionHp
            else{
                val format = DecimalFormat("#.000000")
                val str = format.format(firstPosition!!.latitude)
                val lat = str
                firstPositionTv.text = "$lat,${format.format(firstPosition!!.longitude)}"
            }

        }

        val lastPointDouble = TextUtils.split(locationArray[2], ",")
        val lastPointLatitude = if(lastPointDouble[0].equals("null")) null else lastPointDouble[0].toDouble()
        val lastPointLongitude = if(lastPointDouble[1].equals("null")) null else lastPointDouble[1].toDouble()
        lastPositionHp = if(locationArray[4].equals( "null")) null else locationArray[4]
        if(lastPointLatitude != null && lastPointLongitude != null){
            lastPosition = LatLng(lastPointLatitude, lastPointLongitude)
            if(lastPositionHp != null) lastPositionTv.text = lastPositionHp
            else{
                val format = DecimalFormat("#.000000")
                val lat = format.format(lastPosition!!.latitude)
                lastPositionTv.text = "$lat, ${format.format(lastPosition!!.longitude)}"
            }
        }

        firstPositionTime = if(locationArray[5].equals("null")) null else locationArray[5]
        lastPositionTime = if(locationArray[6].equals("null")) null else locationArray[6]

        // Puts the field in the finished state: start disabled, stop acting as reset unless
        // read-only, so a restored value is not overwritten without confirmation.
        showBlinkingIcon(false)
        changeToReset()
        btnStop.isEnabled = !isReadOnly
        btnStart.isEnabled = false
        locationListFilled = true

        return this.value.toFloat()
    }

    /**
     * Opens the current gpsTrailFile in append mode for each point and closes it through use, so
     * each point adds exactly one line. Write errors are logged and the point is lost, but the
     * actor keeps running.
     */
    private suspend fun updateTrail(trailLocation: TrailLocation){
        return withContext(Dispatchers.IO){
            try{
                BufferedWriter( FileWriter(gpsTrailFile, true)).use { trailWriter ->
                    trailWriter.append(trailLocation.toString())
                    trailWriter.newLine()
                    trailWriter.flush()
                }
                LogUtility.i(TAG, "TrailAppender To:" + gpsTrailFile!!.absolutePath + ", with location: " + trailLocation)
            }catch (e: InterruptedException){
                LogUtility.e(TAG, e)
            }catch (e: IOException){
                LogUtility.e(TAG, e)
            }
        }
    }

    /**
     * Formatting for the gps trail: latitude,longitude,speed,bearing,time
     */
    class TrailLocation(location: Location) {

        private val longitude: Double
        private val latitude: Double
        private val speed: Float
        private val bearing: Float
        private val time: String

        init {
            longitude = location.longitude
            latitude = location.latitude
            speed = location.speed
            bearing = location.bearing
            val formatterDate = SimpleDateFormat(Config.DATETIME_FORMAT_WITH_SEC)
            time = formatterDate.format(location.time)
        }

        /**
         * Prints with Kotlin's default number text, for example "60.1,10.2,1.5,90.0," followed by
         * the time formatted with Config.DATETIME_FORMAT_WITH_SEC.
         */
        override fun toString(): String {
            return "$latitude,$longitude,$speed,$bearing,$time"
        }
    }

    /**
     * The title is looked up again from view, so this override needs view to be already set, which
     * init does before calling it.
     */
    override fun setMandatoryForField(isMandatory: Boolean) {
        super.setMandatoryForField(isMandatory)
        val txtTitle: TextView = view.findViewById(R.id.df_title)
        setRequiredTitle(txtTitle, isMandatory)
    }

    /**
     * Read-only greys the title and disables start. Otherwise start is enabled and the title is
     * white, even while a recording runs, so callers must set the button state after this call
     * where needed.
     */
    override fun configureReadOnlyView() {
        if (isReadOnly) {
            distanceLabel.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
            btnStart.isEnabled = false
        } else {
            btnStart.isEnabled = true
            distanceLabel.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        }
    }

}

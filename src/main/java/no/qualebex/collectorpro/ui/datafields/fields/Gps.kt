/*
 * Records a GPS position: fixes from the GPS provider arrive once a second and update latitude,
 * longitude, speed and bearing while the field is unlocked. Locking freezes the current values.
 * The stored value is the comma string "lat,lng,speed,bearing,roadText". setValueForField parses
 * that string and locks the field, so later fixes cannot overwrite a loaded position. When the
 * field has the converted-location attribute, a FetchRoadLocation supplies the road text and
 * follows the same lock state. Location updates start in init and continue until
 * finalizeBackground removes them.
 */
package no.qualebex.collectorpro.ui.datafields.fields

import android.content.Context
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationProvider
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.text.DecimalFormat
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.roadlocation.FetchRoadLocation
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.dialogs.MapDialogFragment

/**
 * isMultiGps selects type id 22 instead of 3, adds the required attribute, changes the preview
 * format and sends the extra editing arguments to the map dialog.
 */
class Gps(private val ctx: Context, fieldSettings: FieldSettings, ignoreAttributes: IntArray?, private val isMultiGps: Boolean) :
    Field(ctx, fieldSettings) {
    //------------------
    private val user: Auth
    private val rtc: RunTimeConfig

    //------------------
    private val mainLayout: LinearLayout
    private val gpsLabel: TextView
    private val gpsLatLon: TextView
    private var hpmValue: TextView? = null
    private val gpsLockButton: Button
    var isSkipGps: Boolean
    /**
     * The property isSkipGps already generates a JVM setter named setSkipGps(boolean), so this
     * function needs a different JVM name to avoid a signature clash.
     */
    @JvmName("setSkipGpsFlag") fun setSkipGps(skip: Boolean) { isSkipGps = skip }
    private var locationListener: LocationListener? = null
    private var locationManager: LocationManager? = null
    private var lng: Double
    private var lat: Double
    private var speed: Float
    private var bearing: Float
    private var gpsIsLocked: Boolean
    private var fetchRoadLocation: FetchRoadLocation? = null
    private var hpMeterValue = ""
    /**
     * hpmValue is always looked up, but it is hidden when there is no road meter. A
     * FetchRoadLocation is created only when there is one, and it is bound to the text box only if
     * the user has road map enabled.
     */
    private fun registerRoadLocation() {
        hpmValue = mainLayout.findViewById(R.id.gps_converted)
        if (this.hasHPMeter) {
            hpmValue!!.setText(R.string.roadmap_no_road_found)
            fetchRoadLocation = FetchRoadLocation(ctx)
            if (user.isRoadMapEnable && this.hasHPMeter) {
                fetchRoadLocation!!.showInTextBox(hpmValue!!, false)
            }
        } else {
            hpmValue!!.visibility = View.GONE
        }
    }

    private fun unregisterRoadLocation() {
        if (fetchRoadLocation != null) {
            fetchRoadLocation!!.unRegisterLocationUpdate()
            // Nulling the reference lets refreshRoadLocation build a fresh instance, and keeps
            // this method harmless when called twice.
            fetchRoadLocation = null
        }
    }

    // initialize available data field attributes
    private fun setAvailableDataFieldAttributes() {
        this.setHasConvertedLocation(true)
        this.setHasReadOnly(true)
        this.setHasDataPreview(true)
        this.setHasOverrideUi(true)
        this.setHasFontSize(true)
        this.setHasFontColor(true)
        this.setHasTitleBackColor(true)
        this.setHasRememberLastValue(true)
        if (isMultiGps) {
            setHasIsReq(true)
        }
    }

    private fun toggleGpsLock() {
        if (gpsIsLocked) unlockGps() else lockGps()
    }

    private fun unlockGps() {
        LogUtility.i(TAG, "Unlocking GPS")
        gpsIsLocked = false
        if (user.isRoadMapEnable && this.hasHPMeter) {
            // Relies on registerRoadLocation having created fetchRoadLocation whenever hasHPMeter
            // is true.
            fetchRoadLocation!!.isLocked = false
        }
        gpsLockButton.setBackgroundResource(R.drawable.gps_lock)
        if (hpmValue != null) {
            hpmValue!!.setTextColor(Color.YELLOW)
        }
        // Yellow marks the unlocked, live state; the next accepted fix repaints the coordinates
        // red or green.
        gpsLatLon.setTextColor(Color.YELLOW)
    }

    private fun lockGps() {
        LogUtility.i(TAG, "Locking GPS")
        gpsIsLocked = true
        if (user.isRoadMapEnable && this.hasHPMeter) {
            fetchRoadLocation!!.isLocked = true
        }
        gpsLockButton.setBackgroundResource(R.drawable.gps_lock_active)
        if (hpmValue != null) {
            hpmValue!!.setTextColor(Color.WHITE)
        }
        gpsLatLon.setTextColor(Color.WHITE)
    }

    /**
     * Re-registers the road location lookup for this field.
     */
    fun refreshRoadLocation() {
        LogUtility.i(TAG, "refreshRoadLocation() called for field with id: " + this.fieldId)
        this.unregisterRoadLocation()
        this.registerRoadLocation()
    }

    override fun isEmpty(): Boolean {
        return getValueForField() == ""
    }

    /**
     * This refreshes hpMeterValue from the road lookup as a side effect. Example: lat 59.9, lng
     * 10.75, speed 0, bearing 0 and no road text give "59.9,10.75,0.0,0.0,". Newlines are stripped
     * from the road text so the value stays on one line.
     */
    override fun getValueForField(): String {
        if (this.hasHPMeter) {
            hpMeterValue = fetchRoadLocation!!.stringValue
        }
        return lat.toString() + "," + lng + "," + speed + "," + bearing + "," + hpMeterValue.replace(
            "\n", ""
        )
    }

    /**
     * Zeroing the values and unlocking lets live fixes fill the field again for the next
     * registration; the skip flag is also cleared.
     */
    override fun reSet(newRegId: String) {
        lng = 0.0
        lat = 0.0
        speed = 0f
        bearing = 0f
        hpMeterValue = ""
        if (gpsIsLocked) {
            unlockGps()
        }
        isSkipGps = false
        valid = false
    }

    override fun validate() {
        // getValueForField is called only to refresh hpMeterValue. The position counts as present
        // when the longitude is non-zero, and a skipped field is always valid.
        valid = if (!isSkipGps) {
            getValueForField()
            lng != 0.0
        } else true
    }

    private fun initiateGpsLocationUpdates() {
        locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Fixes with an accuracy of 200 m or worse are ignored, as are all fixes while
                // locked. Up to 35 m the coordinates turn green, and above that red; for example,
                // 50 m is stored but shown red.
                if (location.accuracy < 200 && !gpsIsLocked) {
                    if (location.accuracy > 35) {
                        gpsLatLon.setTextColor(Color.RED)
                    } else {
                        gpsLatLon.setTextColor(Color.GREEN)
                    }
                    lat = location.latitude
                    lng = location.longitude
                    speed = location.speed
                    bearing = location.bearing
                    // Six decimals are always shown, so 59.9 is displayed as 59.900000.
                    val df = DecimalFormat("#.000000")
                    gpsLatLon.text = "Lat : " + df.format(lat) + ", Lon : " + df
                        .format(
                            lng
                        )
                    // The latest accepted position is also written to runtime config under these
                    // keys.
                    rtc.setString("GpsFiledLat", "" + lat)
                    rtc.setString("GpsFiledLng", "" + lng)
                }
            }

            override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
                when (status) {
                    LocationProvider.OUT_OF_SERVICE -> LogUtility.w(TAG, "getGPSLocation() >> onStatusChanged:OUT_OF_SERVICE")
                    LocationProvider.TEMPORARILY_UNAVAILABLE -> LogUtility
                        .w(TAG, "getGPSLocation() >> onStatusChanged:TEMPORARILY_UNAVAILABLE")
                }
            }

            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Updates are requested at least every 1000 ms with no minimum distance. Without location
        // permission, Android throws a SecurityException here, during init.
        locationManager!!.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener!!
        )
    }

    /**
     * Must be called when the field is done, or the listener keeps receiving GPS updates; the road
     * lookup is released as well.
     */
    override fun finalizeBackground() {
        if (locationManager != null) {
            locationManager!!.removeUpdates(locationListener!!)
            locationManager = null
            locationListener = null
        }
        unregisterRoadLocation()
    }

    override fun setValueForField(value: String) {
        // Locking first keeps the next live fix from replacing the value being loaded.
        if (!gpsIsLocked) {
            lockGps()
        }
        if (!TextUtils.isEmpty(value)) {
            // Example: "59.9,10.75,1.5,90,E6 S1" gives lat 59.9, lng 10.75, speed 1.5, bearing 90
            // and the road text "E6 S1"; the fifth part is optional.
            val latlng = value.split(",").toTypedArray()
            try {
                // An empty first part leaves the position unchanged, but the field stays locked.
                if (latlng[0] == "") {
                    return
                }
                lat = latlng[0].toDouble()
                lng = latlng[1].toDouble()
                speed = latlng[2].toFloat()
                bearing = latlng[3].toFloat()
                if (latlng.size >= 5) {
                    hpMeterValue = latlng[4]
                }
                val df = DecimalFormat("#.000000")
                gpsLatLon.text = "Lat : " + df.format(lat) + ", Lon : " + df
                    .format(
                        lng
                    )
                // The raw parsed strings are stored here, not the six-decimal display text.
                rtc.setString("GpsFiledLat", latlng[0])
                rtc.setString("GpsFiledLng", latlng[1])
                if (this.hasHPMeter) {
                    if (hpmValue != null) {
                        hpmValue!!.text = hpMeterValue
                    }
                }
            } catch (e: NumberFormatException) {
                // Fields parsed before the failing part keep their new values; only the display
                // and config updates are skipped.
                LogUtility.e(TAG, e)
            }
        }
    }

    /**
     * Takes the position from the last known GPS location.
     *
     * @return true if a last known location was available
     */
    fun setLastKnownLocation(): Boolean {
        // This needs locationManager, which init sets and finalizeBackground clears. It updates
        // only the stored numbers, not the display or the lock state.
        val location = locationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if (location != null) {
            lng = location.longitude
            lat = location.latitude
            speed = location.speed
            bearing = location.bearing
            return true
        }
        return false
    }

    //----------------------------------------------------------------------------------------------
    override fun configureReadOnlyView() {
        if (this.isReadOnly) {
            // A read-only field is locked so that live fixes cannot change it.
            if (!gpsIsLocked) {
                lockGps()
            }
            disableTransparentButton(gpsLockButton)
            gpsLabel.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
        } else {
            enableTransparentButton(gpsLockButton)
            gpsLabel.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        }
    }

    override fun getPreview(): String {
        return if (isMultiGps) {
            if (hpMeterValue == "") {
                // Example: title "Start" with no road text gives "Start : 59.9,10.75"; when road
                // text exists, it replaces the coordinates.
                fieldSettings.title + " : " + lat + "," + lng
            } else {
                fieldSettings.title + " : " + hpMeterValue
            }
        } else {
            super.getPreview()
        }
    }

    //----------------------------------------------------------------------------------------------
    companion object {
        private const val TAG = "Gps"
    }

    /**
     * The order matters here. mainLayout must be inflated before registerRoadLocation looks up
     * hpmValue. gpsLatLon must be assigned before location updates start, because the listener
     * writes to it.
     */
    init {
        lng = 0.0
        lat = 0.0
        speed = 0f
        bearing = 0f
        gpsIsLocked = false
        isSkipGps = false
        this.fieldId = fieldSettings.id
        this.dfTypeId = if (isMultiGps) 22 else 3
        user = Auth(ctx)
        rtc = RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_RUNTIME)

        // initialize available data field attributes
        setAvailableDataFieldAttributes()

        // configure field based on attributes
        this.configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)

        // initialize UI elements
        mainLayout = View.inflate(context, R.layout.datafield_gps, null) as LinearLayout
        gpsLabel = mainLayout.findViewById(R.id.df_title)
        gpsLabel.text = fieldSettings.title
        this.overrideUiWhenSet(fieldSettings, gpsLabel)
        registerRoadLocation()
        val coordinateLayout = LinearLayout(context)
        coordinateLayout.orientation = LinearLayout.HORIZONTAL
        gpsLatLon = mainLayout.findViewById(R.id.gps_coordinate)
        gpsLatLon.text = "Lat : 0.0 , Lon : 0.0"
        initiateGpsLocationUpdates()
        gpsLockButton = mainLayout.findViewById(R.id.gps_lock)
        gpsLockButton.setOnClickListener { v: View? -> toggleGpsLock() }
        val gpsMapOpen = mainLayout.findViewById<Button>(R.id.gps_map)

        // open the map as a dialog
        gpsMapOpen.setOnClickListener { v: View? ->
            val fragmentDialog = MapDialogFragment()
            val args = Bundle()
            // The map always receives the current position; only the multi variant also receives
            // the field id, type 22 and whether editing is allowed.
            args.putDouble("ARGUMENT_LAT", lat)
            args.putDouble("ARGUMENT_LONG", lng)
            if (this@Gps.isMultiGps) {
                args.putInt(
                    "ARGUMENT_DATA_FIELD_ID",
                    fieldId
                )
                args.putInt(
                    "ARGUMENT_TYPE",
                    22
                )
                args.putBoolean("ARGUMENT_EDITABLE", !this@Gps.isReadOnly)
            }
            fragmentDialog.arguments = args
            fragmentDialog.show((context as AppCompatActivity).supportFragmentManager, "Map Dialog Fragment")
        }

        // in case the field needs to be read only:
        configureReadOnlyView()

        // add view as part of the final layout
        this.view = mainLayout
    }
}

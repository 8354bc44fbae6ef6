/*
 * Shows a map dialog centred on the device's GPS position and, when the arguments mark it
 * editable, lets the user drag a yellow marker and send the chosen point back to the host
 * activity. onCreateView reads the arguments and starts the asynchronous map load. onMapReady then
 * wires the controls, starts GPS updates and places the current-location arrow and the argument
 * marker. GPS fixes keep moving that one arrow until onDestroyView unregisters the listener, and
 * the host must implement OnMarkerUpdateListener, which onAttach checks.
 */
package no.qualebex.collectorpro.ui.dialogs

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.roadlocation.FetchRoadLocation
import no.qualebex.collectorpro.ui.map.MapHelper

class MapDialogFragment: DialogFragment(), OnMapReadyCallback{
    /**
     * The host activity implements this; value has the form "lat,lon,0,0,hp", and dataFieldId and
     * type echo the dialog's arguments.
     */
    interface OnMarkerUpdateListener {
        fun onMarkerUpdate(value: String, dataFieldId: Int, type: Int)
    }

    private lateinit var locationManager: LocationManager
    private lateinit var cancelButton: Button
    private lateinit var okButton: Button
    private lateinit var helper: MapHelper
    private lateinit var fetchRoadLocation: FetchRoadLocation
    private lateinit var auth: Auth
    private lateinit var googleMap: GoogleMap

    /**
     * Start as the argument point and are overwritten by the dragged position when OK is pressed;
     * 0.0 in either one means no argument marker is drawn.
     */
    private var lat = 0.0
    private var lon = 0.0
    private var editable = false
    private var currentLocationMarker: Marker? = null
    /**
     * Stays null until a drag ends, so pressing OK without dragging sends nothing.
     */
    private var newPosition: LatLng? = null
    private var listener: OnMarkerUpdateListener? = null
    private var dataFieldId = 0
    private var type = 0
    /**
     * Kept so onDestroyView can unregister the same listener that was registered.
     */
    private var gpsListener: LocationListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Must run before the dialog's content is set, so it comes first here.
        this.dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        this.dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (activity != null)
            dialog?.window?.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.shape_rounded_corners_solid_grey))
        lat = requireArguments().getDouble(ARGUMENT_LAT)
        lon = requireArguments().getDouble(ARGUMENT_LONG)
        editable = requireArguments().getBoolean(ARGUMENT_EDITABLE)
        dataFieldId = requireArguments().getInt(ARGUMENT_DATA_FIELD_ID)
        type = requireArguments().getInt(ARGUMENT_TYPE)

        helper = MapHelper(requireContext())
        auth = Auth(requireContext())

        val v = inflater.inflate(R.layout.dialog_fragment_map, container, false)
        cancelButton = v.findViewById(R.id.cancel)
        okButton = v.findViewById(R.id.set_location)

        // The button panel is made visible only for editable dialogs; its default visibility comes
        // from the layout.
        if (editable)
            v.findViewById<LinearLayout>(R.id.buttonPanel).visibility = View.VISIBLE

        // onMapReady is called later through getMapAsync, so googleMap may be used only from there
        // on.
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        return v
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        MapsInitializer.initialize(requireContext())
        helper.renderIcons()
        // This also creates fetchRoadLocation, so that field exists only in editable mode, where
        // the OK click is its only user.
        if (editable)
            setupEditableControls()

        // Must come before getLastKnownLocation, because initiateLocationUpdates is what assigns
        // locationManager.
        initiateLocationUpdates()

        // Null when no GPS fix is cached.
        var currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if (currentLocation == null) {
            // fall back to fixed default coordinates
            currentLocation = Location(LocationManager.GPS_PROVIDER)
            currentLocation.latitude = 59.884307
            currentLocation.longitude = 10.694475
        }
        addCurrentLocation(currentLocation)
        moveToLocation(currentLocation)

        // The marker is added only when both values are nonzero; lat 0.0 with lon 10.5 draws
        // nothing, and the marker can be dragged only in editable mode.
        if (!(lat == 0.0 || lon == 0.0)) {
            googleMap.addMarker(
                MarkerOptions()
                    .position(LatLng(lat, lon))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW))
            )?.isDraggable = editable
        }
    }

    private fun setupEditableControls() {
        // Returning false keeps the map's default marker-click handling after the toast.
        googleMap.setOnMarkerClickListener {
            Toast.makeText(requireActivity(), R.string.hold_to_move, Toast.LENGTH_LONG).show()
            false
        }

        googleMap.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDrag(marker: Marker) {
            }

            // Only the final position of a drag is recorded.
            override fun onMarkerDragEnd(marker: Marker) {
                newPosition = marker.position
            }

            override fun onMarkerDragStart(marker: Marker) {
            }
        })

        cancelButton.setOnClickListener {
            this.dismiss()
        }
        okButton.setOnClickListener {
            // Dragging to 60.1, 10.2 with the road map off sends "60.1,10.2,0,0," with an empty hp
            // at the end.
            newPosition?.let {
                lat = it.latitude
                lon = it.longitude

                var hp = ""
                if (auth.isRoadMapEnable) {
                    val currentLocation = Location(LocationManager.GPS_PROVIDER)
                    currentLocation.latitude = lat
                    currentLocation.longitude = lon
                    hp = fetchRoadLocation.getHpFromCoordinates(currentLocation)
                }
                listener!!.onMarkerUpdate("$lat,$lon,0,0,$hp", dataFieldId, type)
            }
            // Runs whether or not a position was sent.
            this.dismiss()
        }
        fetchRoadLocation = FetchRoadLocation(requireContext())
    }

    private fun addCurrentLocation(currentLocation: Location?) {
        if (currentLocation == null) return // shouldn't happen but handle it if it does

        // One marker is reused, so repeated fixes move the arrow instead of stacking markers.
        if (currentLocationMarker != null)
            currentLocationMarker!!.position = LatLng(currentLocation.latitude, currentLocation.longitude)
        else
            currentLocationMarker = googleMap.addMarker(
                MarkerOptions().position(LatLng(currentLocation.latitude, currentLocation.longitude))
                    .anchor(0.5f, 0.5f)
                    .icon(helper.arrow)
            )
    }

    private fun initiateLocationUpdates() {
        val locationListener: LocationListener = object : LocationListener {
            override fun onLocationChanged(currentLocation: Location) {
                addCurrentLocation(currentLocation)
            }

            override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }

        locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A minimum time of 0 and a minimum distance of 0 request every fix; the arrow follows
        // each one, but the camera moves only once, in onMapReady.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, locationListener)
        gpsListener = locationListener
    }

    private fun moveToLocation(currentLocation: Location?) {
        if (currentLocation == null)
            return // shouldn't happen but handle it if it does

        // The fallback location carries bearing 0, so it gives a north-up view; the tilt is 30
        // degrees.
        val cameraPosition = CameraPosition.Builder()
            .target(LatLng(currentLocation.latitude, currentLocation.longitude))
            .zoom(ZOOM_LEVEL)
            .bearing(currentLocation.bearing)
            .tilt(30f)
            .build()
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    override fun onDestroyView() {
        // gpsListener is null if onMapReady never ran, which also skips the locationManager that
        // was never initialised.
        gpsListener?.let { locationManager.removeUpdates(it) }
        gpsListener = null
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that doesn't implement the callback throws, so onMarkerUpdate always
        // has a receiver while the dialog is attached.
        listener = if (context is OnMarkerUpdateListener) {
            context
        } else
            throw RuntimeException("$context must implement OnMarkerUpdateListener")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {
        const val TAG = "MapDialogFragment"
        const val ARGUMENT_LAT = "ARGUMENT_LAT"
        const val ARGUMENT_LONG = "ARGUMENT_LONG"
        const val ARGUMENT_EDITABLE = "ARGUMENT_EDITABLE"
        const val ARGUMENT_DATA_FIELD_ID = "ARGUMENT_DATA_FIELD_ID"
        const val ARGUMENT_TYPE  = "ARGUMENT_TYPE"
        private const val ZOOM_LEVEL = 14.0f
    }
}

/*
 * Shows a map that follows the device's GPS position with an arrow marker and draws one marker per
 * lookup record stored in the Room map-data table. onCreate requests the map asynchronously, and
 * onResume starts GPS updates, road-location display and a download-status receiver; onPause
 * undoes all three. Each GPS fix moves the arrow and, in follow mode, the camera. Once the
 * position is more than MAP_SEARCH_RADIUS meters from the last search point, searchData queries
 * the server, replaces the stored rows and redraws the markers. isMovedToBounds switches the
 * camera between following the fix and fitting all markers, and onMapReady reads the
 * locationManager that onResume creates.
 */
package no.qualebex.collectorpro.ui.map

import androidx.appcompat.app.AppCompatActivity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.JsonParser

import dagger.hilt.android.AndroidEntryPoint

import java.io.File

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.room.FzAppDatabase
import no.qualebex.collectorpro.domain.model.fzappdb.room.enteties.MapData
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.roaddb.SqliteRoadDatabase
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.map.MapSearchCriteriaDto
import no.qualebex.collectorpro.domain.network.retrofit.map.MapSearchRequestBodyDto
import no.qualebex.collectorpro.domain.network.retrofit.map.MapSearchResultData
import no.qualebex.collectorpro.domain.network.retrofit.map.MapService
import no.qualebex.collectorpro.domain.roadlocation.FetchRoadLocation
import no.qualebex.collectorpro.ui.dialogs.FlagDataInfoDialogFragment
import no.qualebex.collectorpro.ui.dialogs.SelectRoadTypeDialogFragment
import no.qualebex.collectorpro.ui.map.lookups.LookupListActivity
import no.qualebex.collectorpro.domain.datasync.nvdb.RoadDbDownloaderService
import no.qualebex.collectorpro.domain.utilities.RoadDbUtility

/**
 * The activity receives the map through OnMapReadyCallback, and the two dialog listeners call back
 * into onRoadTypesSelected and onStatusUpdated.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class MapActivity : Hilt_MapActivity(), OnMapReadyCallback,
    SelectRoadTypeDialogFragment.OnRoadTypeSelectorListener,
    FlagDataInfoDialogFragment.OnStatusUpdatedListener {

    lateinit var auth: Auth
    private var db: SQLiteDatabase? = null
    private var roadLocation: FetchRoadLocation? = null
    lateinit var helper: MapHelper
    /**
     * Null until onMapReady runs; drawing methods check it or use a safe call before touching the
     * map.
     */
    var googleMap: GoogleMap? = null
    /**
     * Created on the first usable fix and only repositioned afterwards.
     */
    private var currentLocationMarker: Marker? = null
    /**
     * Keyed by the Google Maps marker id rather than the record guid, because the click listener
     * only receives the Marker; each value carries the guid passed to the info dialog.
     */
    val lookupMarkerList: HashMap<String, CustomMarker> = HashMap()
    private var locationManager: LocationManager? = null
    /**
     * Point of the last server search; onResume resets it to null so the first fix after resuming
     * always searches, and onStatusUpdated reuses it to repeat a search.
     */
    private var lastSearchLocation: Location? = null
    /**
     * true means fit-all-markers mode, false means follow-the-GPS mode; moveToLocation does
     * nothing while it is true.
     */
    private var isMovedToBounds = false
    private var locationListener: LocationListener? = null
    private lateinit var rtc: RunTimeConfig
    /**
     * Created and registered in onResume, unregistered and cleared in onPause, so each resume uses
     * a fresh receiver.
     */
    private var nvdbDownloadStatusChangedReceiver: NvdbDownloadStatusChangedReceiver? = null

    // Hilt dependency injection
    @Inject
    lateinit var mapService: MapService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.map)
        // Keeps the screen on while the map is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        db = DatabaseHelper.getInstance(this).myWritableDatabase
        auth = Auth(this)
        rtc = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_PERSIST)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map)
                as SupportMapFragment
        // The map arrives later in onMapReady, so googleMap stays null for the rest of onCreate.
        mapFragment.getMapAsync(this)

        MapsInitializer.initialize(this)
        helper = MapHelper(this)

        findViewById<ImageButton>(R.id.road_map_close)
            .setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.map_movetobounds)
            .setOnClickListener {
                // Set before the call because moveMapToBounds returns without acting while the
                // flag is false.
                isMovedToBounds = true
                moveMapToBounds()
            }
        findViewById<ImageButton>(R.id.map_movetocurrent)
            .setOnClickListener {
                // Clearing the flag restores follow mode, so this move and later fixes steer the
                // camera again.
                isMovedToBounds = false
                // The Location only carries the arrow's coordinates to moveToLocation; the
                // provider name is just a label.
                val location = Location(LocationManager.GPS_PROVIDER)
                // Without a marker there is no position to move to, so the camera stays.
                if (currentLocationMarker != null) {
                    location.latitude = currentLocationMarker!!.position.latitude
                    location.longitude = currentLocationMarker!!.position.longitude
                    moveToLocation(location)
                }
            }
    }

    /**
     * Road details appear only when auth enables the road map and the pref_roadmaponoff preference
     * is true (false by default); otherwise the text view is hidden but keeps its layout space.
     * Each call creates a new FetchRoadLocation, so callers unregister the previous one first.
     */
    private fun registerRoadLocation() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val textView = findViewById<TextView>(R.id.road_map_roadDetails)
        if (auth.isRoadMapEnable && prefs.getBoolean("pref_roadmaponoff", false)) {
            roadLocation = FetchRoadLocation(this)
            roadLocation!!.showInTextBox(textView)
        } else
            textView.visibility = View.INVISIBLE
    }

    /**
     * Clearing the field lets the download receiver see that no road location is active.
     */
    private fun unregisterRoadLocation() {
        if (roadLocation != null) {
            roadLocation!!.unRegisterLocationUpdate()
            roadLocation = null
        }
    }

    /**
     * Runs the resume steps in this order: forget the last search point, start GPS, redraw markers
     * if the map exists, show road details, then listen for download changes.
     */
    override fun onResume() {
        super.onResume()
        lastSearchLocation = null
        initializeGpsTracking()
        // If the map isn't ready yet, onMapReady draws the markers instead.
        if (googleMap != null)
            addLookupMarkers()

        registerRoadLocation()

        // Listen for road database download status changes
        nvdbDownloadStatusChangedReceiver = NvdbDownloadStatusChangedReceiver()
        val filter = IntentFilter(RoadDbDownloaderService.ACTION_NVDB_DOWNLOAD_STATUS_CHANGED)
        // An intent matches only if every one of its categories is in the filter, so this accepts
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        LocalBroadcastManager.getInstance(this).registerReceiver(nvdbDownloadStatusChangedReceiver!!, filter)
    }

    override fun onPause() {
        super.onPause()
        // initializeGpsTracking sets locationManager and locationListener together, so the
        // listener exists whenever the manager does.
        if (locationManager != null)
            locationManager!!.removeUpdates(locationListener!!)

        unregisterRoadLocation()

        // Stop listening for road database download status changes
        if (nvdbDownloadStatusChangedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(nvdbDownloadStatusChangedReceiver!!)
            nvdbDownloadStatusChangedReceiver = null
        }
    }

    /**
     * Draws the map's initial state: icons first, then the arrow at the last known GPS fix, then
     * the markers. Only this call passes true to install the marker click listener.
     */
    override fun onMapReady(map: GoogleMap) {
        this.googleMap = map
        helper.renderIcons()
        // The last known fix can be null; addCurrentLocation then draws nothing and the arrow
        // appears with the first live fix.
        val location = locationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        addCurrentLocation(location)
        addLookupMarkers(true)
    }

    /**
     * Each call replaces the listener. Updates come at most every 1000 ms with a 0 m minimum
     * distance, so any movement is reported.
     */
    private fun initializeGpsTracking() {

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                addCurrentLocation(location)
                moveToLocation(location)

                // Only search again after moving beyond the search radius
                if (lastSearchLocation == null ||
                    location.distanceTo(lastSearchLocation!!) > MAP_SEARCH_RADIUS) {
                    lastSearchLocation = location
                    // The coroutine belongs to the activity's lifecycle scope, so it is cancelled
                    // when the activity is destroyed.
                    lifecycleScope.launch { searchData(location) }
                }
            }
            override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }

        locationManager!!.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            1000, 0f, locationListener!!)
    }

    /**
     * Returns without drawing when there is no fix or no map yet. The arrow is rotated to the
     * fix's bearing only in fit-all mode; in follow mode moveToLocation turns the camera to that
     * bearing instead.
     */
    private fun addCurrentLocation(location: Location?) {
        if (location == null || googleMap == null)
            return
        when {
            currentLocationMarker != null -> {
                currentLocationMarker!!.position = LatLng(location.latitude, location.longitude)
                if (isMovedToBounds)
                    currentLocationMarker!!.rotation = location.bearing
            }
            else ->
                currentLocationMarker = googleMap!!.addMarker(
                    MarkerOptions()
                        .position(
                            LatLng(location.latitude, location.longitude))
                        .icon(helper.arrow)
                        .anchor(0.5f, 0.5f))
        }
    }

    /**
     * Old markers are removed at once on the calling thread, then rows are read on the IO
     * dispatcher and new markers are added back on Main, since map objects must be touched on the
     * main thread.
     */
    private fun addLookupMarkers(setMarkerClickListener: Boolean = false) {

        // Remove all markers first
        for (values in lookupMarkerList.values)
            values.marker.remove()
        lookupMarkerList.clear()

        // This will update all marker positions
        lifecycleScope.launch(Dispatchers.IO) {
            val mapDataList = FzAppDatabase.getInstance(this@MapActivity)
                .mapDataDao()
                .getMapDataForLookups()

            withContext(Dispatchers.Main) {

                for (data in mapDataList) {
                    val markerId = data.guid
                    val customMarker = CustomMarker(
                        markerId,
                        googleMap!!.addMarker(
                            MarkerOptions()
                                .position(LatLng(data.lat, data.lon))
                                .icon(
                                    helper.getMarkerIcon(
                                        data.status,
                                        data.funcId,
                                        data.funcType
                                    )
                                )
                                .anchor(0.5f, 0.5f))!!
                    )
                    // Stored under marker.id so the click listener can map a tapped Marker back to
                    // its record guid.
                    lookupMarkerList[customMarker.marker.id] = customMarker
                }

                // Repeated calls will attempt to add another click listener
                if (setMarkerClickListener) {
                    googleMap!!.setOnMarkerClickListener { marker ->
                        val customMarker = lookupMarkerList[marker.id] ?: return@setOnMarkerClickListener false
                        val dialog = FlagDataInfoDialogFragment()
                        val dialogArgs = Bundle()
                        dialogArgs.putString("ARGUMENT_GUID", customMarker.guid)
                        dialog.arguments = dialogArgs
                        dialog.show(supportFragmentManager, "Map Data Info Dialog Fragment")
                        // Returning false keeps the map's default tap behaviour (centring on the
                        // marker and showing its info window) alongside the dialog.
                        return@setOnMarkerClickListener false
                    }
                }
            }

        }
    }

    /**
     * Fits the camera around every lookup marker plus the arrow. With no markers and no arrow,
     * build() throws IllegalStateException and a toast is shown instead.
     */
    private fun moveMapToBounds() {
        if (!isMovedToBounds)
            return
        val boundBuilder = LatLngBounds.Builder()
        for(customMarker in lookupMarkerList.values)
            boundBuilder.include(LatLng(customMarker.marker.position.latitude,customMarker.marker.position.longitude))
        if (currentLocationMarker != null) {
            boundBuilder.include(
                LatLng(
                    currentLocationMarker!!.position.latitude,
                    currentLocationMarker!!.position.longitude))
        }
        try {
            val bounds = boundBuilder.build()
            // The 150 is padding in pixels between the bounds and the map edge.
            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 150)
            googleMap!!.animateCamera(cameraUpdate)
        } catch (e: IllegalStateException) { // Builder doesn't have enough points
            Toast.makeText(this, R.string.no_location_points, Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * Follow mode only: centres on the fix at zoom 14 with a 30° tilt, and turns the map to the
     * fix's bearing. The safe call skips the move before the map is ready.
     */
    private fun moveToLocation(location: Location) {
        if (isMovedToBounds)
            return
        val cameraPosition =
            CameraPosition.Builder().target(
                LatLng(location.latitude, location.longitude))
                .zoom(ZOOM_LEVEL)
                .bearing(location.bearing)
                .tilt(30f).build()
        googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    fun showPopup(v: View) {
        val popup = PopupMenu(this, v)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.roadmapmenu, popup.menu)
        // The listener returns true for handled items. It returns false for unknown items and for
        // a road-type choice refused because the road database is not ready.
        popup.setOnMenuItemClickListener { item ->
            var isProcessed = true
            when (item.itemId) {
                R.id.map_btn_lookuplist -> startActivity(
                    Intent(this,LookupListActivity::class.java))
                R.id.roadmap_menu_roadtype -> {
                    // Road types can be chosen only when the stored roadMapDbV2Ready value equals
                    // RoadDbUtility.DOWNLOADED_ROAD_DB; a missing value reads as 0.
                    if (RoadDbUtility.DOWNLOADED_ROAD_DB != rtc.getInt("roadMapDbV2Ready", 0)) {
                        Toast.makeText(this, "Download RoadMap database.", Toast.LENGTH_SHORT).show()
                        return@setOnMenuItemClickListener false
                    }
                    SelectRoadTypeDialogFragment().show(
                        supportFragmentManager, "Road Type Selector Dialog Fragment")
                }
                else -> isProcessed = false
            }
            isProcessed
        }

        // The road-type item is shown only when auth.coordinateType is 1.
        if (auth.coordinateType != 1)
            popup.menu.findItem(R.id.roadmap_menu_roadtype).isVisible = false

        popup.show()
    }

    /**
     * Redraws markers from the stored rows only; no new server search is made.
     */
    override fun onRoadTypesSelected() {
        if (googleMap != null)
            addLookupMarkers()
    }

    /**
     * Repeats the server search at the last search point after a status change; nothing happens
     * before the first search.
     */
    override fun onStatusUpdated() {
        if (googleMap != null && lastSearchLocation != null)
            lifecycleScope.launch {
                searchData(lastSearchLocation!!)
            }
    }

    /**
     * Runs entirely on the IO dispatcher. It sends the session key, the criteria built from the
     * user's enabled lookups and the position as "lat,lon". On success it replaces every stored
     * row and redraws on Main, so the table holds only the latest result; an empty result clears
     * all markers.
     */
    suspend fun searchData(location: Location) {
        withContext(Dispatchers.IO) {

            val requestParams = MapSearchRequestBodyDto(
                auth.sesKey,
                true,
                createSearchCriteria(),
                "${location.latitude},${location.longitude}")

            val mapData = RetrofitNetworkManager.performRequest(
                TAG, Connectivity(this@MapActivity), false) {
                val response = mapService.getLookupData(requestParams)
                var data: List<MapSearchResultData>? = null
                val responseBody = response.body()

                // Data is taken only when the body exists and validateResponse accepts the status;
                // otherwise the block returns null.
                if (responseBody != null && RetrofitNetworkManager.validateResponse(
                        auth, "CarStatusDialogFragment",
                        response.code(), responseBody.responseStatus, response.raw()))
                    data = responseBody.data

                return@performRequest data
            }

            // Guard
            if (mapData == null)
                return@withContext

            val database = FzAppDatabase.getInstance(this@MapActivity).mapDataDao()
            database.deleteAll()
            database.insertMultiple(convertToMapData(mapData))

            // Switch to the Main thread
            withContext(Dispatchers.Main) {
                if (googleMap != null)
                    addLookupMarkers()
            }
        }
    }

    /**
     * Maps each result to one MapData row in the same order, storing mapInfo as a Gson JSON
     * string; the last two constructor values are always 1.
     */
    private fun convertToMapData(mapSearchResultDataList: List<MapSearchResultData>): List<MapData> {
        val mutableList = mutableListOf<MapData>()
        for (mapSearchResultData in mapSearchResultDataList) {
            mutableList.add(MapData(
                mapSearchResultData.dataId,
                mapSearchResultData.dataGuid,
                mapSearchResultData.lookupId,
                mapSearchResultData.companyId,
                mapSearchResultData.user,
                mapSearchResultData.savedDate,
                mapSearchResultData.function,
                mapSearchResultData.functionType,
                mapSearchResultData.lat,
                mapSearchResultData.lon,
                Gson().toJson(mapSearchResultData.mapInfo),
                mapSearchResultData.status,
                1,
                1
            ))
        }
        return mutableList
    }

    /**
     * Builds one criterion per enabled lookup of the current user. The stored criteria text is
     * parsed into a JSON object; parseString or asJsonObject throws if the text isn't a JSON
     * object, and nothing here catches it.
     */
    private fun createSearchCriteria(): List<MapSearchCriteriaDto> {
        val searchCriteriaList = mutableListOf<MapSearchCriteriaDto>()
        val dataLookups = FzAppDatabase.getInstance(this)
            .dataLookupDao()
            .getEnabledDataLookupsForUser(auth.userId)

        for (dataLookup in dataLookups) {
            searchCriteriaList.add(
                MapSearchCriteriaDto(
                    dataLookup.id.toString(),
                    dataLookup.functionType.toString(),
                    dataLookup.functionTypeId.toString(),
                    JsonParser.parseString(dataLookup.criteria).asJsonObject
                )
            )
        }
        return searchCriteriaList
    }

    // NvdbDownloadStatusChangedReceiver
    inner class NvdbDownloadStatusChangedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == RoadDbDownloaderService.ACTION_NVDB_DOWNLOAD_STATUS_CHANGED) {
                val dbFile = File(SqliteRoadDatabase.getDbFileName(context))
                val nvdbDatabaseStatus = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_PERSIST).getInt("roadMapDbV2Ready", 0)
                if (roadLocation == null) {
                    LogUtility.i(
                        TAG, "Received method called for NvdbDownloadStatusChangedReceiver" +
                                " but road location is null. DB exists?: ${dbFile.exists()}," +
                                " road db download status: $nvdbDatabaseStatus"
                    )
                } else {
                    LogUtility.i(
                        TAG, "Received method called for NvdbDownloadStatusChangedReceiver, re-registering road location." +
                                " DB exists?: ${dbFile.exists()}, road db download status: $nvdbDatabaseStatus"
                    )
                    // When the stored status is 2, the details text is reset to the no-road-found
                    // string before re-registering.
                    if (nvdbDatabaseStatus == 2) {
                        findViewById<TextView>(R.id.road_map_roadDetails).setText(R.string.roadmap_no_road_found)
                    }
                    // The old instance stops its updates before registerRoadLocation creates a new
                    // one.
                    unregisterRoadLocation()
                    registerRoadLocation()
                }
            }
        }
    }

    /**
     * Pairs a record guid with the marker drawn for it, so a tapped marker can be traced back to
     * its record.
     */
    class CustomMarker(
        var guid: String,
        var marker: Marker
    )

    companion object {
        private const val TAG = "MapActivity"
        private const val ZOOM_LEVEL = 14.0f
        /**
         * In meters, since it is compared with Location.distanceTo.
         */
        private const val MAP_SEARCH_RADIUS = 2500
    }
}

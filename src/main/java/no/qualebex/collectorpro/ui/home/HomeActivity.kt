/*
 * Shows the home screen: a grid of main-menu functions built from the logged-in user's button
 * list, an app bar with settings, car status, network, GPS and road-database shortcuts, and an
 * optional road-position text box. Setup runs in onCreate, and permission and GPS-listener work
 * runs in onStart and onStop. Receivers and road-location updates are registered in onResume and
 * released in onPause, so they are active only while the screen is in the foreground. Two local
 * broadcast receivers react to work-order and road-database events by refreshing the grid or
 * rebuilding the road-location display. The menu reference kept from onCreateOptionsMenu lets
 * later callbacks update its icons.
 */
package no.qualebex.collectorpro.ui.home

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.SendUserDeviceDataJobIntentService
import no.qualebex.collectorpro.domain.datasync.nvdb.RoadDbDownloaderService
import no.qualebex.collectorpro.domain.datasync.nvdb.RoadDbUpdateIntentService
import no.qualebex.collectorpro.domain.datasync.workorder.WorkOrderIntentService
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.roaddb.SqliteRoadDatabase
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.retrofit.activity.ActivityService
import no.qualebex.collectorpro.domain.roadlocation.FetchRoadLocation
import no.qualebex.collectorpro.domain.utilities.AndroidPermissionUtility
import no.qualebex.collectorpro.domain.utilities.FileUtility
import no.qualebex.collectorpro.ui.carlogin.CarLoginActivity
import no.qualebex.collectorpro.ui.dialogs.CarStatusDialogFragment
import no.qualebex.collectorpro.ui.functionlist.CategoryListActivity
import no.qualebex.collectorpro.ui.map.MapActivity
import no.qualebex.collectorpro.ui.objectdb.ObjectDbMenuActivity
import no.qualebex.collectorpro.ui.preferences.PreferencesActivity
import no.qualebex.collectorpro.ui.registration.InspectionActivity
import no.qualebex.collectorpro.ui.workeractivities.WorkerActivitiesActivity
import no.qualebex.collectorpro.ui.workeractivities.WorkerActivityDisplayActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import java.io.File
import javax.inject.Inject
import no.qualebex.collectorpro.domain.utilities.RoadDbUtility
import no.qualebex.collectorpro.Config

/**
 * Main menu (home) activity.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class HomeActivity : Hilt_HomeActivity(), CarStatusDialogFragment.OnCarStatusChangedListener,
    EasyPermissions.PermissionCallbacks {
    @Inject
    lateinit var activityService: ActivityService
    /**
     * Assigned in initGrid, which runs in onCreate, so onResume and the receivers can use it
     * afterwards.
     */
    lateinit var homeButtons: GridView
    private lateinit var auth: Auth
    private lateinit var runTimeConfig: RunTimeConfig
    private var menu: Menu? = null
    private var workOrdersDownloadedReceiver: WorkOrdersDownloadedReceiver? = null
    private var nvdbDownloadStatusChangedReceiver: NvdbDownloadStatusChangedReceiver? = null
    private var locationManager: LocationManager? = null
    private var roadLocation: FetchRoadLocation? = null
    /**
     * Created in onCreate from the injected activityService. Every lifecycle method below
     * delegates receiver, GPS and icon work to it, so it must exist before onStart.
     */
    private lateinit var homeHelper: HomeHelper
    /**
     * The elapsedRealtime value of the last grid tap that opened a function. It starts at 0 and is
     * updated only by taps that pass the double-click check.
     */
    private var lastActivityOpenedTime: Long = 0
    lateinit var homeButtonsAdapter: HomeHelper.HomeButtonAdapter
    private lateinit var coordinateDisplay: LinearLayout
    /**
     * True while less than one second has passed since the last accepted tap. For example, with an
     * accepted tap at 5000 ms, a tap at 5600 ms gives 600 < 1000 and is ignored, while a tap at
     * 6100 ms gives 1100 and opens the function. Ignored taps do not move the reference time.
     */
    private val isGridButtonDoubleClicked: Boolean
        private get() {
            val currentTime = SystemClock.elapsedRealtime()
            return currentTime - lastActivityOpenedTime < MINIMUM_TIME_BETWEEN_ACTIVITY_TAPPED_IN_MILLISECONDS
        }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        LogUtility.logUserToFirebaseWhenLoggedIn(this)
        auth = Auth(this)
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // HomeHelper needs the injected activityService, and Hilt injects fields in
        // super.onCreate, so this must come after that call.
        homeHelper = HomeHelper(activityService, this)

        // This runtime-type config is read in onClickGrid for the running inspection and started
        // work activity flags. The road-database status is read from a separate persist-type
        // config instead.
        runTimeConfig = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME)

        // roadmap coordinates
        coordinateDisplay = findViewById(R.id.home_coordinateDisplay)
        // The toolbar must be set as the support action bar here, before onCreateOptionsMenu
        // inflates the app bar menu into it.
        initAppBar()
        initGrid()
        homeHelper.checkBatteryOptimization()
        // A null bundle means a first creation rather than a recreation such as a rotation. The
        // device-data job and the road-database download checks are therefore queued once per real
        // launch.
        if (savedInstanceState == null) {
            val sendUserDeviceDataJobIntentService =
                Intent(this, SendUserDeviceDataJobIntentService::class.java)
            SendUserDeviceDataJobIntentService.enqueueWork(this, sendUserDeviceDataJobIntentService)
            // Exactly one of two road-database paths runs: the migration or fresh-install path
            // when the check is true, and otherwise a re-download that applies when the database
            // has been deleted.
            if (RoadDbDownloaderService.isUpdatingFromAppUsingOldNvdbOrIsFreshInstall(this)) {
                RoadDbDownloaderService.updateAppFromUsingOldNvdb(this)
            } else {
                RoadDbDownloaderService.reDownloadNvdbWhenDeleted(this)
            }
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The dialog appears on every first onCreate until the user picks the don't-ask-again
        // button. Cancel only closes it, so it returns the next time the activity is created.
        if (!prefs.getBoolean("KEY_NEW_APP_DONT_ASK_AGAIN", false)) {
            showMoveToNewAppDialog()
        }
    }

    private fun showMoveToNewAppDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(getString(R.string.use_new_app_title))
        dialogBuilder.setMessage(getString(R.string.use_new_app_message))
        // Tries the store app's market: URI first. If no activity can handle that intent, the same
        // details page is opened through its https URL in a browser.
        dialogBuilder.setPositiveButton(
            getString(R.string.use_new_app_button)
        ) { dialog: DialogInterface?, which: Int ->
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=no.qualebex.collectormobile.android")
                    )
                )
            } catch (anfe: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=no.qualebex.collectormobile.android")
                    )
                )
            }
        }
        dialogBuilder.setNeutralButton(
            getString(R.string.use_new_app_dont_ask_again)
        ) { dialog: DialogInterface, which: Int ->
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // apply() writes the flag asynchronously. The key matches the one read in onCreate, so
            // later launches skip the dialog.
            prefs.edit().putBoolean("KEY_NEW_APP_DONT_ASK_AGAIN", true).apply()
            dialog.dismiss()
        }
        dialogBuilder.setNegativeButton(
            getString(R.string.cancel),
        ) { dialog: DialogInterface, which: Int -> dialog.dismiss() }
        // Back presses and outside touches do not close the dialog, so the user has to pick one of
        // the three buttons.
        dialogBuilder.setCancelable(false)
        dialogBuilder.show()
    }

    /**
     * Undoes everything onResume registers. The null checks make this harmless when onResume
     * returned early and never registered the two receivers, and clearing the fields lets the next
     * onResume create fresh instances.
     */
    public override fun onPause() {
        super.onPause()
        unregisterRoadLocation()
        homeHelper.unregisterReceivers()
        if (workOrdersDownloadedReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(workOrdersDownloadedReceiver!!)
            workOrdersDownloadedReceiver = null
        }
        if (nvdbDownloadStatusChangedReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(nvdbDownloadStatusChangedReceiver!!)
            nvdbDownloadStatusChangedReceiver = null
        }
    }

    public override fun onResume() {
        super.onResume()
        // A logged-out user is sent back to login and this screen is finished. Nothing else in
        // onResume runs, so no receivers or location updates are registered.
        if (!auth.isLoggedIn) {
            auth.returnToLogin(this)
            finish()
            return
        }
        // On low storage, onResume stops here and the road location, receivers and grid refresh
        // are skipped. FileUtility decides what counts as enough.
        if (!FileUtility.isMemoryEnough(this)) return
        registerRoadLocations()
        // Redraws the grid cells so their contents reflect any state changed while another screen
        // was open.
        homeButtons.invalidateViews()
        homeHelper.registerReceivers()

        // Listen for processed work orders
        workOrdersDownloadedReceiver = WorkOrdersDownloadedReceiver()
        // Work-order broadcasts are delivered through LocalBroadcastManager, so only broadcasts
        // sent inside this app with a matching action and the default category reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(workOrdersDownloadedReceiver!!,
            IntentFilter("com.qualebex.intent.action.WORKORDER_PROCESSED").apply {
                addCategory(Intent.CATEGORY_DEFAULT)
            })

        // Listen for road database download status changes
        nvdbDownloadStatusChangedReceiver = NvdbDownloadStatusChangedReceiver()
        LocalBroadcastManager.getInstance(this).registerReceiver(
            nvdbDownloadStatusChangedReceiver!!,
            IntentFilter(RoadDbDownloaderService.ACTION_NVDB_DOWNLOAD_STATUS_CHANGED).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
            })
    }

    public override fun onStart() {
        super.onStart()
        // Runtime permission requests only exist from API 23. Below that, permissions are granted
        // at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) checkAndRequestPermissions()
        // The GPS status listener is added only with location permission. onStop removes it
        // unconditionally through the helper.
        if (AndroidPermissionUtility.hasLocationPermission(this)) {
            homeHelper.addGpsStatusListener(locationManager!!)
        }
        // The menu is null on the first onStart, because onCreateOptionsMenu has not run yet.
        // Icons are set there instead and refreshed here on later starts.
        menu?.let { homeHelper.setActionbarIcons(it, locationManager!!) }
    }

    override fun onStop() {
        // locationManager is set in onCreate and cleared only in onDestroy, which comes after
        // onStop, so the non-null assertion holds here.
        homeHelper.removeGpsStatusListener(locationManager!!)
        super.onStop()
    }

    override fun onDestroy() {
        locationManager = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Above API 28, a root task's back press finishes the activity with finishAfterTransition
        // instead of the default back handling.
        if (Build.VERSION.SDK_INT > 28 && isTaskRoot) {
            finishAfterTransition()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The coordinate box is shown only when the user has road map enabled and the
     * pref_roadmaponoff preference is on. Every other combination hides it and creates no
     * FetchRoadLocation.
     */
    private fun registerRoadLocations() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // roadmap coordinates
        if (auth.isRoadMapEnable) {
            if (prefs.getBoolean("pref_roadmaponoff", false)) {
                val runTimeConfig = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_PERSIST)
                // The road database status is read from RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_PERSIST), not from the
                // runTimeConfig field. At status 2 the "no road found" text is set before location
                // updates begin.
                if (runTimeConfig.getInt("roadMapDbV2Ready", 0) == RoadDbUtility.DOWNLOADED_ROAD_DB) {
                    val coord = findViewById<TextView>(R.id.home_coordinates)
                    coord.setText(R.string.roadmap_no_road_found)
                }
                coordinateDisplay.visibility = View.VISIBLE
                // A new FetchRoadLocation is created on each call. Callers must run
                // unregisterRoadLocation first, as onPause and the download receiver do, so the
                // previous instance stops its location updates.
                roadLocation = FetchRoadLocation(this)
                roadLocation?.showInTextBox(findViewById(R.id.home_coordinates))
            } else {
                coordinateDisplay.visibility = View.GONE
            }
        } else {
            coordinateDisplay.visibility = View.GONE
        }
    }

    /**
     * Stops the current road-location updates and clears the reference. The road-database receiver
     * uses the null reference to tell that road location is not active.
     */
    private fun unregisterRoadLocation() {
        if (roadLocation != null) {
            roadLocation!!.unRegisterLocationUpdate()
            roadLocation = null
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.appbar, menu)
        // Kept for onStart and onCarStatusChanged, which update icons on this menu after it has
        // been created.
        this.menu = menu
        // locationManager is non-null from onCreate until onDestroy, so the helper normally sets
        // the app bar icons here as the menu is created.
        locationManager?.let { homeHelper.setActionbarIcons(menu, it) }
        return true
    }

    private fun initAppBar() {
        val myToolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(myToolbar)
        val actionBar = supportActionBar
        // setSupportActionBar was just called with the layout's toolbar, so supportActionBar is
        // expected to be non-null here.
        actionBar!!.setDisplayShowHomeEnabled(true)
        actionBar.setIcon(R.drawable.ic_launcher)
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.show()
    }

    /**
     * Builds the grid from the JSON array string in auth.mainMenuButtons. If that string is not
     * valid JSON, the outer catch only prints the stack trace, and no adapter or click listener is
     * set.
     */
    private fun initGrid() {
        homeButtons = findViewById(R.id.gridView1)
        try {
            val mainMenuButtons = auth.mainMenuButtons
            val preSelectMenu = JSONArray(mainMenuButtons)
            val selectMenu = JSONArray()
            try {
                for (i in 0 until preSelectMenu.length()) {
                    // Entries whose Id is 7 are not copied to the menu. If an entry raises a
                    // JSONException, the inner catch logs it and the loop stops, so only the
                    // entries copied before it are shown.
                    if ((preSelectMenu[i] as JSONObject).getInt("Id") != 7) {
                        selectMenu.put(preSelectMenu[i])
                    }
                }
            } catch (e: JSONException) {
                LogUtility.e(TAG, e)
            }
            homeButtonsAdapter = homeHelper.getHomeButtonAdapter(selectMenu)
            homeButtons.adapter = homeButtonsAdapter

            // Open the tapped function, ignoring rapid repeated taps
            homeButtons.onItemClickListener =
                AdapterView.OnItemClickListener { _, _, position, _ ->
                    if (isGridButtonDoubleClicked) {
                        return@OnItemClickListener
                    }
                    // The time is recorded before the function opens, so further taps within the
                    // next second are dropped by isGridButtonDoubleClicked.
                    lastActivityOpenedTime = SystemClock.elapsedRealtime()
                    // The adapter's item id, converted to Int, is the button code matched against
                    // the Config constants in onClickGrid.
                    onClickGrid(homeButtons.getItemIdAtPosition(position).toInt())
                }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                startActivity(Intent(this, PreferencesActivity::class.java))
                true
            }
            R.id.action_carStatus -> {
                CarStatusDialogFragment().show(supportFragmentManager, "Car Status Dialog Fragment")
                true
            }
            R.id.action_internet -> {
                startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                true
            }
            R.id.action_gps -> {
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                true
            }
            R.id.action_nvdbupdate -> {
                // Starts a road-database update directly from the app bar. Status changes that
                // arrive while this screen is resumed reach NvdbDownloadStatusChangedReceiver.
                RoadDbUpdateIntentService.runUpdate(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // custom method to handle click events on grids
    private fun onClickGrid(function: Int) {
        // One bundle serves every branch. Each list-based function puts its own funcType into it,
        // and CategoryListActivity uses that value to decide which kind of list to show.
        val b = Bundle()
        when (function) {
            Config.MM_BTN_REGISTRATION -> {
                var i = Intent(this, CategoryListActivity::class.java).also { i ->
                    b.putInt("funcType", Config.FUNC_TYPE_REG)
                    i.putExtras(b)
                }
                startActivity(i)
            }
            Config.MM_BTN_QUICKREGISTRATION -> {
                var i = Intent(this, CategoryListActivity::class.java).also { i ->
                    b.putInt("funcType", Config.FUNC_TYPE_QUICK_REG)
                    i.putExtras(b)
                }
                startActivity(i)
            }
            Config.MM_BTN_INSPECTION -> {
                // While an inspection is marked as running, the tap returns straight to
                // InspectionActivity. Otherwise the category list opens in inspection mode. Both
                // intents carry the same funcType.
                val isInspectionRunning = runTimeConfig.getBoolean("isInspectionRunning", false)
                var i = if (isInspectionRunning) {
                    Intent(this, InspectionActivity::class.java)
                } else {
                    Intent(this, CategoryListActivity::class.java)
                }
                i.also { i ->
                    b.putInt("funcType", Config.FUNC_TYPE_INSPECTION)
                    i.putExtras(b)
                }
                startActivity(i)
            }
            Config.MM_BTN_STATUS -> {
                val i = Intent(this, CarLoginActivity::class.java)
                startActivity(i)
            }
            Config.MM_BTN_ACTIVITY -> {
                // The flag is stored as a string. toBoolean() is true only for "true", ignoring
                // case, so a missing value (the "" default) or any other text opens the activity
                // list instead of the running activity display.
                val workActivityNotStopped = runTimeConfig.getString(
                    "isActivityStarted", ""
                ).toBoolean()
                var i = if (workActivityNotStopped) Intent(
                    this, WorkerActivityDisplayActivity::class.java
                ) else Intent(
                    this, WorkerActivitiesActivity::class.java
                )
                startActivity(i)
            }
            Config.MM_BTN_WORKORDER -> {
                // Starts the work-order download before opening the list. A WORKORDER_PROCESSED
                // broadcast received while this screen is resumed then refreshes the grid.
                startService(Intent(this, WorkOrderIntentService::class.java))
                var i = Intent(this, CategoryListActivity::class.java).also { i ->
                    b.putInt("funcType", Config.FUNC_TYPE_WORKORDER)
                    i.putExtras(b)
                }
                startActivity(i)
            }
            Config.MM_BTN_DYNAMICFUNCTION -> {
                var i = Intent(this, CategoryListActivity::class.java).also { i ->
                    b.putInt("funcType", Config.FUNC_TYPE_DYNAMIC_FUNCTION)
                    i.putExtras(b)
                }
                startActivity(i)
            }
            Config.MM_BTN_OBJECTDB -> {
                val objectDbIntent = Intent(
                    this, ObjectDbMenuActivity::class.java
                )
                startActivity(objectDbIntent)
            }
            Config.MM_BTN_MAP -> {
                val mapi = Intent(this, MapActivity::class.java)
                startActivity(mapi)
            }
            else -> {}
        }
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied. Once every requested permission is granted, it also calls the
        // method annotated with this request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * The annotation lets EasyPermissions call this method again after all permissions are
     * granted. On that second call hasAllPermissions is true, so no new request is made.
     */
    @AfterPermissionGranted(PERMISSIONS_REQUEST_CODE)
    private fun checkAndRequestPermissions() {
        if (!AndroidPermissionUtility.hasAllPermissions(this)) {
            // Asks for every permission in dangerousPermissions under one request code.
            // EasyPermissions shows the rationale text when the system says a rationale is needed.
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.permissions_rationale),
                PERMISSIONS_REQUEST_CODE,
                *AndroidPermissionUtility.dangerousPermissions
            )
        }
    }

    public override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String?>) {
        // Permissions granted.
        if (requestCode == PERMISSIONS_REQUEST_CODE) LogUtility.i(TAG, "All permissions granted")
    }

    public override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String?>) {
        // Handle permission denial
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                .setRationale(getString(R.string.permissions_rationale)).build().show()
        }
    }

    /**
     * Called by CarStatusDialogFragment when the car status changes. The menu can still be null
     * before onCreateOptionsMenu, and then nothing is updated.
     */
    override fun onCarStatusChanged() {
        menu?.run {
            val item = findItem(R.id.action_carStatus)
            homeHelper.setCarStatusIcon(item)
        }
    }

    // Expects live data update from NVDB files
    inner class NvdbDownloadStatusChangedReceiver : BroadcastReceiver() {
        /**
         * The database file check and the persisted status are read only for the log lines. The
         * road display itself is rebuilt from the status that registerRoadLocations reads.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == RoadDbDownloaderService.ACTION_NVDB_DOWNLOAD_STATUS_CHANGED) {
                val nvdbFile = File(SqliteRoadDatabase.getDbFileName(context))
                val roadDbStatus = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_PERSIST).getInt("roadMapDbV2Ready", 0)
                // A null roadLocation means the coordinate box is not active, because the road map
                // is off, the activity is paused or onResume returned early. The event is then
                // only logged.
                if (roadLocation == null) {
                    LogUtility.i(
                        TAG,
                        "Received method called for NvdbDownloadStatusChangedReceiver but road " +
                                "location is null. DB exists?: " + nvdbFile.exists() +
                                ", road db download status: " + roadDbStatus
                    )
                    return
                }
                LogUtility.i(
                    TAG,
                    "Received method called for NvdbDownloadStatusChangedReceiver, re-registering " +
                            "road location. DB exists?: " + nvdbFile.exists() +
                            ", road db download status: " + roadDbStatus
                )
                // Unregistering first stops the old FetchRoadLocation before registerRoadLocations
                // creates a new one, which rereads the download status and the coordinate-box
                // state.
                unregisterRoadLocation()
                registerRoadLocations()
            }
        }
    }

    // Refreshes the home buttons when processed work orders are reported
    private inner class WorkOrdersDownloadedReceiver : BroadcastReceiver() {
        /**
         * Registered only between onResume and onPause, so broadcasts sent while the screen is in
         * the background are not seen here. The next onResume still redraws the grid.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.qualebex.intent.action.WORKORDER_PROCESSED") {
                // The check and the refresh run in a coroutine tied to the activity lifecycle, on
                // the main thread, because the grid views may only be touched there.
                lifecycleScope.launch(Dispatchers.Main) {
                    // The grid is refreshed when the download succeeded and brought updated work
                    // orders; any other combination leaves the buttons as they are.
                    if (intent.extras!!.getBoolean("success") &&
                        intent.extras!!.getBoolean("hasUpdatedWorkOrders")
                    ) {
                        // Telling the adapter its data changed makes the grid query it again, and
                        // invalidateViews then redraws the cells already on screen.
                        homeButtonsAdapter.notifyDataSetChanged()
                        homeButtons.invalidateViews()
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "HomeActivity"
        private const val PERMISSIONS_REQUEST_CODE = 2
        /**
         * The window used by isGridButtonDoubleClicked. A tap less than this many milliseconds
         * after the last accepted tap is ignored.
         */
        private const val MINIMUM_TIME_BETWEEN_ACTIVITY_TAPPED_IN_MILLISECONDS = 1000 //1sek
    }
}

/*
 * Drives the home screen's app bar status icons and builds the views for its main-menu button
 * grid. setActionbarIcons stores the menu and sets each icon from runtime config, connectivity,
 * GPS state and the queue database. GPS status callbacks and local broadcasts later change icons
 * only through that stored menu, so they do nothing until setActionbarIcons has run.
 * addGpsStatusListener/removeGpsStatusListener and registerReceivers/unregisterReceivers are
 * paired calls the host makes around its lifecycle. Animated icons run on CountDownTimer chains
 * kept in iconTimers, and HomeButtonAdapter turns a JSON array of button objects into labelled
 * buttons chosen by each object's Id.
 */
package no.qualebex.collectorpro.ui.home

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.location.GnssStatus
import android.location.GpsStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.QueueDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.WorkOrderDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.activity.ActivityService
import no.qualebex.collectorpro.domain.utilities.CustomText
import no.qualebex.collectorpro.domain.workday.GpsTrailService

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * ctx is cast to AppCompatActivity when an activity check is launched from setActivityIcon, so it
 * must be one for that path; elsewhere it is only used as a plain Context.
 */
class HomeHelper(val activityService: ActivityService, private val ctx: Context) {

    /**
     * Runtime config store read by the icon methods and written by checkActivityCompleted. The
     * keys isActivityStarted and carStatusId hold strings, while TripStarted, carLoggedIn,
     * isInspectionRunning and Update-NVDB_V2 hold booleans.
     */
    val rtc = RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_RUNTIME)
    val auth = Auth(ctx)

    /**
     * Written by whichever satellite callback is registered and read by setGpsIcon. It keeps its
     * last value until the next status event arrives.
     */
    var iSatelliteCount: Int = 0

    // Variabel for GPS status given Android version
    private var gnssStatusCallback: GnssStatus.Callback? = null
    /**
     * Only one of these two is used, chosen by SDK level. Null means nothing is registered, and a
     * non-null value is reused so the same object can later be removed.
     */
    private var gpsStatusListener: GpsStatus.Listener? = null

    // Timers currently driving the animated appbar icons
    private val iconTimers = mutableListOf<CountDownTimer>()

    /**
     * Requesting updates with this listener keeps the GPS provider running while the status
     * listener is active. The same instance must be passed to removeUpdates, which is why it is a
     * single field.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Posisjonen brukes ikke her
        }
    }

    /**
     * Set only by setActionbarIcons. While it is null, broadcasts and GPS callbacks leave the
     * icons untouched.
     */
    var appbarMenu: Menu? = null
        private set

    companion object {
        private const val TAG = "HomeHelper"
    }

    /******************************************************
     * Oppstart informasjonsbildet BroadcastReceiver
     */

    private val homeScreenReceiver = object : BroadcastReceiver() {
        // Handles the two actions registered in registerReceivers. Both branches need appbarMenu,
        // so the no-update toast is also skipped while no menu has been stored.
        override fun onReceive(context: Context, intent: Intent) {
            // Fjerner queue ikonet om køen er tom
            if (appbarMenu != null && intent.action == "no.qualebex.collectorpro.domain.utilities.datautility.Queue.isEmpty") {
                appbarMenu!!.findItem(R.id.action_queue).isVisible = false
            }
            // Fjerner NVDbupdate ikon om ikke er noe oppdatert
            else if (appbarMenu != null && intent.action == "no.qualebex.collectorpro.domain.roadlocation.action.noupdate") {
                Toast.makeText(
                    context,
                    context.getString(R.string.NVDB_updates), Toast.LENGTH_LONG
                ).show()
                appbarMenu!!.findItem(R.id.action_nvdbupdate).isVisible = false
            }
        }
    }

    /**
     * Each call builds a new adapter over the given array with this helper's context.
     */
    fun getHomeButtonAdapter(buttons: JSONArray): HomeButtonAdapter {
        return HomeButtonAdapter(ctx, buttons)
    }

    /**
     * Icons Action Bar
     */
    fun setActionbarIcons(menu: Menu, locationManager: LocationManager) {
        // Stored first because the GPS callbacks and homeScreenReceiver look up icons through this
        // field.
        appbarMenu = menu
        // Cancels the previous animation chains before new ones start. Without this, each call
        // would add another chain driving the old drawables.
        iconTimers.forEach { it.cancel() }
        iconTimers.clear()
        val internetIcon = menu.findItem(R.id.action_internet)
        setInternetIcon(internetIcon)

        val carStatus = menu.findItem(R.id.action_carStatus)
        setCarStatusIcon(carStatus)

        val gpsIcon = menu.findItem(R.id.action_gps)
        setGpsIcon(gpsIcon, locationManager)

        val activityIcon = menu.findItem(R.id.action_activity)
        setActivityIcon(activityIcon)

        val inspectionIcon = menu.findItem(R.id.action_inspections)
        setInspectionIcon(inspectionIcon)

        val queue = menu.findItem(R.id.action_queue)
        setQueueIcon(queue)

        val nvdbUpdate = menu.findItem(R.id.action_nvdbupdate)
        setNvdbUpdateIcon(nvdbUpdate)
    }

    // Internet ikon
    private fun setInternetIcon(item: MenuItem) {
        // Only a connection that is both present and fast counts; a slow connection shows the same
        // icon as no connection.
        if (Connectivity(ctx).isConnectedAndFast()) {
            // Internet finnes
            item.setIcon(R.drawable.gprs_ok)
        } else {
            // Finnes ikke
            item.setIcon(R.drawable.gsm_coverage_not_ok)
        }
    }

    // GPS ikon
    internal fun setGpsIcon(item: MenuItem, locationManager: LocationManager) {
        // A disabled GPS provider shows gps_not_ok whatever iSatelliteCount holds.
        val gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

        if (gpsStatus) {
            // Counts of five or more share one icon; for example, 7 satellites used in the fix
            // show gps_ok_sat_5.
            when (iSatelliteCount) {
                0 -> item.setIcon(R.drawable.gps_ok_sat_0)
                1 -> item.setIcon(R.drawable.gps_ok_sat_1)
                2 -> item.setIcon(R.drawable.gps_ok_sat_2)
                3 -> item.setIcon(R.drawable.gps_ok_sat_3)
                4 -> item.setIcon(R.drawable.gps_ok_sat_4)
                else -> item.setIcon(R.drawable.gps_ok_sat_5)
            }
        } else {
            item.setIcon(R.drawable.gps_not_ok)
        }
    }


    /******************************************************
     * Listener starter gps status
     */
    fun addGpsStatusListener(locationManager: LocationManager) {
        // GnssStatus.Callback is used from API 24 (Nougat) onward, and the deprecated
        // GpsStatus.Listener below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The callback is created once and kept, so removeGpsStatusListener can unregister the
            // exact object that was registered.
            if (gnssStatusCallback == null) {
                gnssStatusCallback = createGnssStatusCallback(locationManager)
            }
            locationManager.registerGnssStatusCallback(gnssStatusCallback!!, null)
        } else {
            if (gpsStatusListener == null) {
                gpsStatusListener = createGpsStatusListener(locationManager)
            }
            locationManager.addGpsStatusListener(gpsStatusListener)
        }
        // Asks for GPS fixes at most every 1000 ms or after 1 m of movement.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            1000,
            1f,
            locationListener
        )
    }


    /******************************************************
     * Listeneren lukkes
     */
    fun removeGpsStatusListener(locationManager: LocationManager) {
        // Nulling the field after removal means a second call skips the unregister step and only
        // calls removeUpdates again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gnssStatusCallback?.let {
                locationManager.unregisterGnssStatusCallback(it)
                gnssStatusCallback = null
            }
        } else {
            gpsStatusListener?.let {
                locationManager.removeGpsStatusListener(it)
                gpsStatusListener = null
            }
        }

        locationManager.removeUpdates(locationListener)
    }


    /******************************************************
     * Gammel metode for Android eldre enn Nougat 7
     * Oppdaterer antall satellitter og gps-knappen
     */
    @Suppress("DEPRECATION")
    private fun createGpsStatusListener(locationManager: LocationManager): GpsStatus.Listener {
        // The listener holds the manager only weakly; once the manager is gone, events are
        // ignored.
        val weakLocationManager = WeakReference(locationManager)
        return GpsStatus.Listener { event ->
            val manager = weakLocationManager.get()
            if (manager != null) {
                // Only satellite-status events are handled. The count is the number of satellites
                // used in the fix, and if reading the status throws, the previous count stays.
                if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                    try {
                        weakLocationManager.get()?.getGpsStatus(null)
                            ?.let { gpsStatus ->
                                gpsStatus.satellites?.let { satellites ->
                                    iSatelliteCount = satellites.count { it.usedInFix() }
                                }
                            }
                    } catch (e: Exception) {
                        // Antall satellitter beholdes
                    }

                    // Knappen endres
                    appbarMenu?.let { menu ->
                        val item = menu.findItem(R.id.action_gps)
                        setGpsIcon(item, manager)
                    }
                }
            }
        }
    }

    /******************************************************
     * Fra Android Nougat 7
     * Oppdaterer antall satellitter og gps-knappen
     */
    private fun createGnssStatusCallback(locationManager: LocationManager): GnssStatus.Callback {
        // Same weak hold as the old listener: the callback returns at once if the manager has been
        // collected.
        val weakLocationManager = WeakReference(locationManager)
        return object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                val manager = weakLocationManager.get() ?: return
                var count = 0
                // For example, 12 visible satellites of which 5 have usedInFix true give a count
                // of 5 and the gps_ok_sat_5 icon.
                for (i in 0 until status.satelliteCount) {
                    if (status.usedInFix(i)) {
                        count++
                    }
                }
                iSatelliteCount = count

                // Knappen endres
                appbarMenu?.let { menu ->
                    val item = menu.findItem(R.id.action_gps)
                    setGpsIcon(item, manager)
                }
            }
        }
    }


    /******************************************************
     * AKTIVITET
     * Sjekk om bruker er innlogget i en aktivitet
     * eller om bruker har en forflyttningstur men ikke logget inn en aktivitet.
     */
    @SuppressLint("UseRequireInsteadOfGet")
    private fun setActivityIcon(item: MenuItem?) {
        // isActivityStarted is stored as text, so only "true" (in any letter case) counts, and the
        // empty default reads as false. Either a started activity or a started trip shows the
        // icon.
        if (rtc.getString("isActivityStarted", "").toBoolean() ||
            rtc.getBoolean("TripStarted", false)
        ) {
            // Aktivitet eller forflyttningstur
            item!!.isVisible = true
            // An ImageView with a two-image TransitionDrawable replaces the static icon as the
            // item's action view; inspectionIconAnimation then fades it between blue and yellow.
            val iv = ImageView(ctx)
            val drawables: Array<Drawable?> = arrayOfNulls(2)

            drawables[0] = ResourcesCompat.getDrawable(
                ctx.resources,
                R.drawable.xx_appbar_icon_activity_blue, null
            )
            drawables[1] = ResourcesCompat.getDrawable(
                ctx.resources,
                R.drawable.xx_appbar_icon_activity_yellow, null
            )

            val td = TransitionDrawable(drawables)
            iv.setImageDrawable(td)
            item.actionView = iv

            // Start animasjon
            inspectionIconAnimation(td)


            // The server check runs only for an activity, not for a trip. It launches in the
            // activity's lifecycleScope, so it ends when that scope is cancelled.
            if (!rtc.getBoolean("TripStarted", false)) {
                // Aktivitet
                (ctx as AppCompatActivity).lifecycleScope.launch {
                    checkActivityCompleted(item)
                }
            }
        } else {
            // Verken aktivitet eller forflyttningstur
            item!!.isVisible = false
        }
    }


    /******************************************************
     * Viser animert inspeksjonsikon og starter GPS-stien
     * når en inspeksjon kjører
     */

    private fun setInspectionIcon(item: MenuItem?) {
        // Inspeksjon er startet
        if (rtc.getBoolean("isInspectionRunning", false)) {
            // Same animated action-view pattern as the activity icon, using the two inspection
            // images.
            item!!.isVisible = true
            val iv = ImageView(ctx)

            val drawables: Array<Drawable?> = arrayOfNulls(2)
            drawables[0] = ResourcesCompat.getDrawable(
                ctx.resources,
                R.drawable.appbar_icon_inspection_01, null
            )
            drawables[1] = ResourcesCompat.getDrawable(
                ctx.resources,
                R.drawable.appbar_icon_inspection_02, null
            )

            val td = TransitionDrawable(drawables)
            iv.setImageDrawable(td)
            item.actionView = iv

            //Start animasjon
            inspectionIconAnimation(td)

            // GPS Stig starter
            val gpsStatus = Intent(ctx, GpsTrailService::class.java)
            // Runs on every icon refresh while an inspection is running; calling startService on a
            // running service delivers another start command to it.
            ctx.startService(gpsStatus)
        } else {
            // Inspeksjon kjører ikke
            item!!.isVisible = false
        }
    }


    /******************************************************
     * Animasjon inspeksjon ikon
     */
    internal fun inspectionIconAnimation(td: TransitionDrawable?) {
        if (td != null) {
            // Each round waits 1000 ms and then reverses the 1000 ms transition, so the icon keeps
            // fading between its two images once a second. Every call starts its own timer chain,
            // which ends when the icons are set again or the activity is destroyed.
            val timer = object : CountDownTimer(1000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    // The finished timer removes itself, so iconTimers holds only the timers still
                    // counting.
                    iconTimers.remove(this)
                    // Stops the chain once the hosting activity is destroyed. A ctx that is not an
                    // AppCompatActivity never stops it here.
                    if ((ctx as? AppCompatActivity)?.isDestroyed == true) return
                    // Bytter retning og starter neste runde
                    td.reverseTransition(1000)
                    inspectionIconAnimation(td)
                }
            }
            // The timer is added before it starts, so setActionbarIcons can cancel it at any point
            // in its run.
            iconTimers.add(timer)
            timer.start()
        }
    }


    /******************************************************
     * Bil er logget inn eller ikke
     */
    fun setCarStatusIcon(item: MenuItem) {
        if (rtc.getBoolean("carLoggedIn", false)) {
            // carStatusId is stored as text and parsed to an int that selects the colour.
            val carId = rtc.getString("carStatusId", "").toInt()

            //Bil er registrert logget inn i Bil
            item.isVisible = true
            // 9000 shows grey, -1 hides the item, and 0–6 pick a colour. Any other value leaves
            // the item visible with whatever icon it already had.
            when (carId) {
                9000 -> // Grå ikon
                    item.setIcon(R.drawable.appbar_icon_car_login_grey)

                -1 -> // Fjerner ikonet
                    item.isVisible = false

                0 ->
                    item.setIcon(R.drawable.appbar_icon_car_login_white)

                1 ->
                    item.setIcon(R.drawable.appbar_icon_car_login_green)

                2 ->
                    item.setIcon(R.drawable.appbar_icon_car_login_red)

                3 ->
                    item.setIcon(R.drawable.appbar_icon_car_login_yellow)

                4 ->
                    item.setIcon(R.drawable.appbar_icon_car_login_blue)

                5 ->
                    item.setIcon(R.drawable.appbar_icon_car_login_purple)

                6 ->
                    item.setIcon(R.drawable.appbar_icon_car_login_light_blue)
            }
        } else {
            // Bil er ikke logget inn i Bil
            item.isVisible = false
        }
    }


    /******************************************************
     * Køen har noen objekter eller tom
     */
    private fun setQueueIcon(item: MenuItem) {
        // QueueDB
        @SuppressLint("StaticFieldLeak") val db = DatabaseHelper.getInstance(ctx).myWritableDatabase

        // The item is shown exactly when QueueDao.isPending reports queued entries.
        item.isVisible = QueueDao.isPending(db, TAG)
    }


    /******************************************************
     * NVDb
     */
    private fun setNvdbUpdateIcon(item: MenuItem) {
        // Ikonet vises når kjøretøyet har en oppdatering for NVDB
        item.isVisible = rtc.getBoolean("Update-NVDB_V2", false)
    }


    /******************************************************
     * Sjekk om aktiviteten er fullført.
     */
    private suspend fun checkActivityCompleted(item: MenuItem?) {
        // The whole check, including the dialog, runs on the main dispatcher.
        withContext(Dispatchers.Main) {
            var isInUse = false
            val connectivity = Connectivity(ctx)
            RetrofitNetworkManager.performRequest(TAG, connectivity, false) {
                // isInUse becomes true only when the response body's data equals true; a null body
                // or false data leaves it false.
                isInUse = activityService.checkActivityCompleted(auth.sesKey, rtc.getString("ActivityWorkId", "")).body()?.data == true
            }

            // Aktiviteten er i bruk
            if (isInUse) {
                // Hvis bruker er i en aktivitet og aktiviteten er brukt andre steder
                // vil bruker automatisk bli logget ut.
                // Fikse ActionBar ikonet for Aktiviteten
                // Slette Aktiviteten fra SharedPreferences (RTC)
                // Fjerne tallet i knappen på hovedskjermbildet
                item!!.isVisible = false
                // Stored as the text "false" to match the toBoolean reads in setActivityIcon and
                // the adapter's button 4.
                rtc.setString("isActivityStarted", false.toString())
                rtc.setString("ActivityShowAmount", false.toString())

                // Dialog - med automatisk logout
                val log: AlertDialog = AlertDialog.Builder(ctx).create()
                // With cancelling turned off, the OK button is the only way to close the dialog.
                log.setCancelable(false)
                log.setButton(
                    DialogInterface.BUTTON_POSITIVE, ctx.getString(R.string.ok)
                ) { _, _ -> log.dismiss() }

                log.setMessage(ctx.getString(R.string.automatically_logged_out))
                log.show()

                LogUtility.i(TAG, "checkActivityCompleted: returned is in use.")
            }
        }
    }


    /******************************************************
     * BroadCastReceiver
     */

    fun registerReceivers() {
        // One receiver object is registered for two filters, so a single unregister call removes
        // both.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(
            homeScreenReceiver, IntentFilter(
                "no.qualebex.collectorpro.domain.utilities.datautility.Queue.isEmpty"
            )
        )
        LocalBroadcastManager.getInstance(ctx).registerReceiver(
            homeScreenReceiver, IntentFilter(
                "no.qualebex.collectorpro.domain.roadlocation.action.noupdate"
            )
        )
    }

    fun unregisterReceivers() {
        // Removes the receiver from every filter it was registered with.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(homeScreenReceiver)
    }


    /******************************************************
     * Ber brukeren om å slå av batterioptimalisering for appen
     */
    fun checkBatteryOptimization() {
        // Battery optimisation exists from API 23 (Marshmallow); on older versions nothing
        // happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val packageName = ctx.packageName
            val powerManager = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                try {
                    LogUtility.i(TAG, "isIgnoringBatteryOptimizations is false")
                    val intent = Intent()
                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    // The package URI makes the system dialog ask about this app only. If the
                    // intent cannot be started, for example because no activity handles it, the
                    // error is swallowed.
                    intent.data = Uri.parse("package:$packageName")
                    ctx.startActivity(intent)
                } catch (e: Exception) {
                    // Innstillingen kunne ikke åpnes
                }
            } else {
                LogUtility.i(TAG, "isIgnoringBatteryOptimizations is true")
            }
        }
    }


    /******************************************************
     * Adapter for knappene på hovedskjermbildet
     */
    @Suppress("DEPRECATION")
    class HomeButtonAdapter(private val context: Context, private val mainButtons: JSONArray) : BaseAdapter() {
        /**
         * Adapter for the home-screen button grid: each element of mainButtons is a JSON object
         * whose Id picks the label text and image.
         */
        private val customText = CustomText(context)
        /**
         * Records the Id rendered at each position, filled in getView. Only 10 slots exist, so
         * positions from 10 upward get the placeholder button.
         */
        private val buttonIds = IntArray(10)
        private val rtc = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME)

        /**
         * Used only for the new work-order count on button 5.
         */
        @SuppressLint("StaticFieldLeak")
        private val db = DatabaseHelper.getInstance(context).myWritableDatabase

        override fun getCount(): Int {
            // Counts every array element, including those beyond the 10 tracked positions.
            return mainButtons.length()
        }

        override fun getItem(position: Int): Any? {
            // Always null, so callers identify a button through getItemId instead.
            return null
        }

        override fun getItemId(position: Int): Long {
            // Returns -1 beyond the 10 slots, and 0 for a position not yet drawn, because IntArray
            // starts zeroed. For example, position 3 before its first getView gives 0.
            if (position >= buttonIds.size) return -1
            return buttonIds[position].toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            val view: View
            // A recycled view keeps its earlier text, image and badge until the branches below
            // overwrite them.
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.cview_mainmenu_button, parent, false)
            } else {
                view = convertView
            }

            try {
                // Henter klassene (view) fra XML, for å kunne navigere utfra det
                val textView = view.findViewById<TextView>(R.id.cview_mainmenu_text)
                // Only JSONException is caught below, for example when Id is missing or not an
                // int; the view is then returned as it stands.
                val obj = mainButtons.get(position) as JSONObject
                val imageView = view.findViewById<ImageView>(R.id.cview_mainmenu_image)
                val functionCount = view.findViewById<TextView>(R.id.cview_mainmenu_function_count)

                // For example, with 12 buttons, positions 10 and 11 show "NOT IMPLEMENTED" with
                // the no-function image.
                if (position >= buttonIds.size) {
                    textView.text = "NOT IMPLEMENTED"
                    imageView.setImageResource(R.drawable.mainmenu_button_paper_no_fuc)
                    return view
                }

                buttonIds[position] = obj.getInt("Id")
                // The badge is hidden for every Id except 5, so a recycled view does not keep an
                // old work-order count.
                if (buttonIds[position] != 5) {
                    functionCount.visibility = View.GONE
                }

                when (buttonIds[position]) {
                    1 -> {
                        textView.text = customText.getText("MainMenu_btn_MakeRegistration")
                        imageView.setImageResource(R.drawable.mainmenu_button_paper)
                    }

                    2 -> {
                        textView.text = customText.getText("Mainmenu_btn_MakeQuickRegistration")
                        imageView.setImageResource(R.drawable.mainmenu_button_paperwithclock)
                    }

                    3 -> {
                        textView.text = customText.getText("MainMenu_btn_CarLogIn")
                        imageView.setImageResource(R.drawable.mainmenu_button_status)
                    }

                    4 -> {
                        // With an activity started and ActivityId "42", the label reads the
                        // activity text followed by a line break and "- 42 -".
                        val isActivityStarted = rtc.getString("isActivityStarted", "")
                        if (isActivityStarted.toBoolean()) {
                            val activity = rtc.getString("ActivityId", "")
                            textView.text =
                                customText.getText("MainMenu_btn_Activity") + " \n- " + activity + " -"
                        } else {
                            textView.text = customText.getText("MainMenu_btn_Activity")
                        }
                        imageView.setImageResource(R.drawable.mainmenu_button_activity)
                    }

                    5 -> {
                        textView.text = customText.getText("MainMenu_btn_WorkOrderList")
                        imageView.setImageResource(R.drawable.mainmenu_button_workorder)

                        // Tellingen av arbeidsordrene
                        val iNewWOCount = WorkOrderDao.getAllNewWoCount(
                            db, "FuncTypeCursorAdapter"
                        )
                        // The badge appears only when the count of new work orders is above zero;
                        // at zero it is hidden.
                        if (iNewWOCount > 0) {
                            functionCount.visibility = View.VISIBLE
                            functionCount.text = iNewWOCount.toString()
                        } else {
                            functionCount.visibility = View.GONE
                        }
                    }

                    6 -> {
                        textView.text = customText.getText("MainMenu_btn_Map")
                        imageView.setImageResource(R.drawable.mainmenu_button_map)
                    }

                    8 -> {
                        textView.text = customText.getText("MainMenu_btn_Inspection")
                        imageView.setImageResource(R.drawable.mainmenu_button_inspection)
                    }

                    11 -> {
                        textView.text = customText.getText("MainMenu_btn_ObjectDb")
                        imageView.setImageResource(R.drawable.mainmenu_button_objectdb)
                    }

                    12 -> {
                        textView.text = customText.getText("MainMenu_btn_DynamicFunction")
                        imageView.setImageResource(R.drawable.mainmenu_button_timereg)
                    }
                }
            } catch (e: JSONException) {
                // The error is logged and the partly filled view is still returned.
                LogUtility.e(TAG, e)
            }

            return view
        }
    }
}

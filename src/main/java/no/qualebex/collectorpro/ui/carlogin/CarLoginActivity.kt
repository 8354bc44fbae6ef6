/*
 * Lets a user log in to or out of a car, either as driver or passenger of a chosen vehicle or as a
 * mobile unit located by a GPS fix, and reports fresh positions while logged in. onCreate reads
 * the persisted "carLoggedIn" flag from RunTimeConfig to pick between the login form, filled from
 * the server by fillData and handleCarRetrieval, and the logout form. The radio group sets
 * carLoginType, which drives login validation, the request arguments and which keys handleCarLogin
 * stores. Position updates come from a GPS LocationListener with a ten-second timeout; each
 * accepted fix is written to RunTimeConfig and, when already logged in, sent to the server. Every
 * network call runs in lifecycleScope on the main dispatcher behind a ProgressDialog; login
 * finishes the activity only on success, while logout and position upload finish it whatever the
 * result.
 */
package no.qualebex.collectorpro.ui.carlogin

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import dagger.hilt.android.AndroidEntryPoint
import java.text.SimpleDateFormat
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.car.CarDataItemDto
import no.qualebex.collectorpro.domain.network.retrofit.car.CarService
import no.qualebex.collectorpro.domain.network.urlconnection.NetworkManager
import no.qualebex.collectorpro.domain.utilities.TimeUtility
import org.json.JSONException
import no.qualebex.collectorpro.Config

/**
 * Hilt generates the Hilt_CarLoginActivity base class used here, and that base performs the field
 * injection of carService while super.onCreate runs.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class CarLoginActivity : Hilt_CarLoginActivity() {

    companion object {
        private const val TAG = "CarLoginActivity"
        /**
         * Login type codes held in carLoginType and persisted as "carLoggedInType"; 0 means no
         * type chosen yet.
         */
        const val DRIVER = 1
        const val PASSENGER = 2
        const val MOBILE = 3
    }

    private lateinit var connectivity: Connectivity
    private lateinit var radioGroup: RadioGroup
    private lateinit var rbDriver: RadioButton
    private lateinit var spRegNum: AutoCompleteTextView
    private lateinit var lastPosition: TextView
    private lateinit var carSelectLayout: LinearLayout
    /**
     * Set only by the dropdown's item click in handleCarRetrieval and cleared by every text edit
     * in generateFields, so typed text alone never counts as a chosen car.
     */
    var selectedCar: Car? = null
    lateinit var auth: Auth
    lateinit var runTimeConfig: RunTimeConfig
    /**
     * Stays 0 until a radio button is checked in login mode; in logout mode it is restored from
     * "carLoggedInType".
     */
    var carLoginType = 0
    private lateinit var networkManager: NetworkManager
    private lateinit var positionLayout: LinearLayout
    private lateinit var projectNumberSpinner: Spinner
    private lateinit var positionTime: TextView
    private lateinit var simpleDateFormat: SimpleDateFormat
    private lateinit var progressBar: ProgressBar
    private lateinit var btnUpdatePosition: Button
    /**
     * Null until updatePosition first runs, which is why the timeout uses a safe call on it.
     */
    private var lm: LocationManager? = null
    /**
     * Becomes true after the first accepted GPS fix; a mobile login is refused until then.
     */
    private var newPositionSet = false

    @Inject
    lateinit var carService: CarService

    /**
     * Set on any login press so that a fix arriving afterwards is not also uploaded as a position
     * update by the location listener.
     */
    private var isLoginClicked = false

    private lateinit var locationListener: LocationListener
    /**
     * Raised by the timeout so a fix that arrives late is ignored; cleared again on each update
     * button press.
     */
    private var timeOutSkip = false
    private var gpsTimeOutHandler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.car_login)

        this.connectivity = Connectivity(this)
        runTimeConfig = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        networkManager = NetworkManager(this)
        auth = Auth(this)
        // Formats fix times into the ISO pattern stored under "CarLoginPositionTime", which
        // updateInfoText later converts for display.
        simpleDateFormat = SimpleDateFormat(Config.DATETIME_FORMAT_ISO)

        positionLayout = findViewById(R.id.position_form)
        carSelectLayout = findViewById(R.id.car_form)
        rbDriver = findViewById(R.id.car_driver)
        radioGroup = findViewById(R.id.car_radio_group)
        projectNumberSpinner = findViewById(R.id.car_project_number)
        positionTime = findViewById(R.id.update_positon_time)
        lastPosition = findViewById(R.id.update_positon_pos)


        // The persisted flag selects the mode: logout mode only needs stored values, while login
        // mode needs vehicle and project lists from the server.
        if (runTimeConfig.getBoolean("carLoggedIn", false)) {
            showLogoutFields()
            updateInfoText()
        } else {
            showLoginFields()
            fillData()
        }

        // Auth flags hide the mobile option and the project picker when they are not enabled.
        if (!auth.mobileLogin) {
            findViewById<View>(R.id.car_mobile).visibility = View.GONE
        }
        if (!auth.enableProject) {
            findViewById<View>(R.id.car_project_number_view).visibility = View.GONE
        }

        // These views are looked up after the mode setup but before any click, and both the
        // timeout and the location listener rely on them.
        progressBar = findViewById(R.id.update_positon_progress)
        btnUpdatePosition = findViewById(R.id.update_positon)
        // Starts a GPS request, swaps the button for a spinner, clears the late-fix guard and
        // restarts the ten-second timeout; the guard is cleared after requesting updates, which is
        // fine because fixes are delivered later on the main looper.
        btnUpdatePosition.setOnClickListener {
            updatePosition()
            progressBar.visibility = View.VISIBLE
            it.visibility = View.GONE
            timeOutSkip = false;
            gpsTimeOut()
        }
    }

    // Stops waiting for a GPS fix after 10 seconds and restores the update button
    private fun gpsTimeOut() {
        // Cancels a timeout left over from an earlier press, so repeated presses each get a full
        // ten seconds instead of ending early.
        gpsTimeOutHandler?.removeCallbacksAndMessages(null)
        gpsTimeOutHandler = Handler()
        gpsTimeOutHandler!!.postDelayed({
            timeOutSkip = true
            // locationListener is always initialised here, because updatePosition assigns it
            // before gpsTimeOut is posted.
            lm?.removeUpdates(locationListener)
            progressBar.visibility = View.GONE
            btnUpdatePosition.visibility = View.VISIBLE
        }, 10000)
    }

    private fun updateInfoText() {
        // Shows the stored fix time in the shorter display format.
        positionTime.text = TimeUtility.isoToDateConvertor(
            runTimeConfig.getString(
                "CarLoginPositionTime",
                ""
            ), Config.DATETIME_FORMAT_WITHOUT_SEC
        )
        // The position is stored as "lat,lon"; if nothing is stored, split gives one element and
        // the text is left unchanged. For example "59.91234567,10.7522" is shown as "59.91234 ,
        // 10.7522", each part cut to at most eight characters including sign and dot.
        val position = runTimeConfig.getString("CarLoginPosition", "").split(",")
        LogUtility.i(TAG, "updateInfoText() >> position: " + runTimeConfig.getString("CarLoginPosition", ""))
        if (position.size > 1) {
            lastPosition.text = (if (position[0].length >= 8) position[0].substring(0, 8) else position[0]) +
                    " , " + (if (position[1].length >= 8) position[1].substring(0, 8) else position[1])
        }
    }

    private fun updatePosition() {
        // A new listener replaces the field on each call, so the timeout and removeUpdates act on
        // the newest one.
        locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Drops fixes that arrive after the timeout has already restored the button.
                if (timeOutSkip) return
                btnUpdatePosition.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                // Writes "lat,lon" in the form updateInfoText splits; location.time is epoch
                // milliseconds formatted as ISO.
                runTimeConfig.setString("CarLoginPosition", "" + location.latitude + "," + location.longitude)
                runTimeConfig.setString("CarLoginPositionTime", simpleDateFormat.format(location.time))

                newPositionSet = true
                // Only one fix is wanted per press, so updates stop after the first accepted one.
                lm!!.removeUpdates(locationListener)

                updateInfoText()

                // Uploads only in logout mode, where the user is already logged in, and only when
                // no login was pressed in this screen.
                if (runTimeConfig.getBoolean("carLoggedIn", false) && !isLoginClicked) {
                    lifecycleScope.launch {
                        val pd = showProgressDialog()
                        try {
                            handleCarPositionUpdate(pd)
                        } finally {
                            hideProgressDialog(pd)
                        }
                    }
                }
            }

            override fun onProviderDisabled(provider: String) {

            }

            override fun onProviderEnabled(provider: String) {

            }

            override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

            }
        }

        lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // Requests GPS fixes at most once per second with no minimum distance, delivered on the
        // calling thread's looper.
        lm!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, locationListener)
    }

    /**
     * Offline, the login form cannot be filled, so the dialog's OK button closes the activity.
     */
    private fun fillData() {
        if (connectivity.isConnected()) {
            lifecycleScope.launch {
                val pd = showProgressDialog()
                try {
                    handleCarRetrieval()
                } finally {
                    hideProgressDialog(pd)
                }
            }
        } else {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.please_enable_the_internet_connection))
                .setPositiveButton(getString(R.string.ok)) { dialog, id ->
                    dialog.dismiss()
                    finish()
                }
                .create().show()
        }
    }

    private fun showLoginFields() {
        val tvTitle = findViewById<TextView>(R.id.df_title)
        tvTitle.text = getString(R.string.please_fill_in_all_information)
        generateFields()
        val login = findViewById<Button>(R.id.car_login_button)
        login.setText(R.string.login_to_car)

        // One dialog is built once and reused for every validation message by changing its text
        // before show.
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setCancelable(true)
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            getString(R.string.ok)
        ) { dialog, which -> alertDialog.dismiss() }


        // Validation order: a mobile login needs a fix; any other needs a car picked from the
        // list, where id 0 also counts as none, and then a checked radio button, where -1 means
        // none is checked.
        login.setOnClickListener {
            var isDriver = false
            isLoginClicked = true
            val id = radioGroup.checkedRadioButtonId

            // The spinner's first item is a placeholder with id 0, so "no project" is sent as "0".
            val selectedProject: Project? = projectNumberSpinner.selectedItem as Project?

            if (carLoginType == MOBILE) {

                if (newPositionSet) {
                    lifecycleScope.launch {
                        val pd = showProgressDialog()
                        try {
                            handleCarLogin(MOBILE)
                        } finally {
                            hideProgressDialog(pd)
                        }
                    }

                } else {
                    alertDialog.setMessage(getString(R.string.car_login_position_empty))
                    alertDialog.show()
                }
            } else {
                if (selectedCar == null || selectedCar!!.id == 0) {
                    alertDialog.setMessage(getString(R.string.please_select_a_car_registration_number))
                    alertDialog.show()

                } else if (id == -1) {
                    alertDialog.setMessage(getString(R.string.please_select_a_type))
                    alertDialog.show()
                } else {
                    // Only the driver button sets isDriver; passenger sends false.
                    if (id == rbDriver.id) {
                        isDriver = true
                    }
                    lifecycleScope.launch {
                        val pd = showProgressDialog()
                        try {
                            // The first attempt sends isKickOff false; a status 3 reply lets the
                            // user retry with true.
                            handleCarLogin(
                                carLoginType,
                                selectedCar,
                                isDriver,
                                (selectedProject?.id ?: 0).toString(),
                                false
                            )
                        } finally {
                            hideProgressDialog(pd)
                        }
                    }
                }
            }
        }

        // Sets the login type and shows the position form for mobile or the car form for driver
        // and passenger.
        radioGroup.setOnCheckedChangeListener { _, id ->
            when (id) {
                R.id.car_driver -> {
                    carLoginType = DRIVER
                    positionLayout.visibility = View.GONE
                    carSelectLayout.visibility = View.VISIBLE
                }

                R.id.car_passenger -> {
                    carLoginType = PASSENGER
                    positionLayout.visibility = View.GONE
                    carSelectLayout.visibility = View.VISIBLE
                }

                R.id.car_mobile -> {
                    positionLayout.visibility = View.VISIBLE
                    carSelectLayout.visibility = View.GONE
                    carLoginType = MOBILE
                }
            }
        }
    }

    private fun showLogoutFields() {
        // Restores the type saved at login so the position form is shown only for a mobile login.
        carLoginType = runTimeConfig.getInt("carLoggedInType", 0)
        val tvTitle = findViewById<TextView>(R.id.df_title)
        tvTitle.text = getString(R.string.already_logged_in_please_logout)
        val logout = findViewById<Button>(R.id.car_login_button)
        logout.text = getString(R.string.logout)
        if (carLoginType == MOBILE) positionLayout.visibility = View.VISIBLE
        logout.setOnClickListener {
            lifecycleScope.launch {
                val pd = showProgressDialog()
                try {
                    // Logout stores status id 0; handleCarLogout dismisses the dialog itself and
                    // finishes, and hideProgressDialog then sees it is no longer showing.
                    handleCarLogout(0, pd)
                } finally {
                    hideProgressDialog(pd)
                }
            }
        }
        // In logout mode the car form and type choice are hidden, leaving only the logout button
        // and, for mobile, the position form.
        findViewById<LinearLayout>(R.id.car_form).visibility = View.GONE
        radioGroup.visibility = View.GONE
    }

    private fun generateFields() {
        spRegNum = findViewById(R.id.car_reg_number)
        // Touching opens the full list; returning false lets the view still handle focus and
        // cursor normally.
        spRegNum.setOnTouchListener { v, _ ->
            spRegNum.showDropDown()
            false
        }
        // Filtering starts after a single typed character.
        spRegNum.threshold = 1
        spRegNum.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                selectedCar = null
            }
        })
    }

    /**
     * toString returns the description, which ArrayAdapter uses both to display the item and to
     * filter it in the autocomplete.
     */
    class Car(val id: Int, val description: String) {
        override fun toString(): String = description
    }

    /**
     * Same display rule as Car, used for the project spinner.
     */
    class Project(val id: Int, val description: String) {
        override fun toString(): String = description
    }

    /**
     * A null result from performRequest is treated as a server error and leaves both pickers
     * without adapters.
     */
    private suspend fun handleCarRetrieval() = withContext(Dispatchers.Main) {
        val resultObject = RetrofitNetworkManager.performRequest(
            TAG, Connectivity(this@CarLoginActivity), false,
            { carRetrievalRequest() }
        )

        if (resultObject != null) {
            LogUtility.i(TAG, "handleCarRetrieval() >> resultObject: $resultObject")
            var vehicleArray: List<CarDataItemDto>
            var statusArray: List<CarDataItemDto>
            var projectArray: List<CarDataItemDto>
            // If reading the lists throws JSONException, all three fall back to empty so the
            // adapters are still created.
            try {
                vehicleArray = resultObject.vehicleData
                statusArray = resultObject.statusData
                projectArray = resultObject.projectData
            } catch (e: JSONException) {
                vehicleArray = emptyList()
                statusArray = emptyList()
                projectArray = emptyList()
                LogUtility.e(TAG, e.message, e.cause)
            }
            // One slot per vehicle; a slot whose conversion throws stays null.
            val carItems = arrayOfNulls<Car>(vehicleArray.size)
            for (i in vehicleArray.indices) {
                try {
                    val ev = vehicleArray[i]
                    carItems[i] = Car(ev.id, ev.description)
                } catch (e: JSONException) {
                    LogUtility.e(TAG, e)
                }
            }
            val adapterCar = ArrayAdapter(this@CarLoginActivity, android.R.layout.simple_dropdown_item_1line, carItems)
            spRegNum.setAdapter(adapterCar)
            // Stores the picked Car, the only way selectedCar becomes non-null.
            spRegNum.setOnItemClickListener { parent, arg1, position, id ->
                selectedCar = parent.getItemAtPosition(position) as Car
            }
            // One extra slot for the placeholder at index 0; server item i goes to i + 1, so two
            // projects give three entries.
            val projectItems = arrayOfNulls<Project>(projectArray.size + 1)
            projectItems[0] = Project(0, getString(R.string.select_a_project))
            for (i in projectArray.indices) {
                try {
                    val ev = projectArray[i]
                    projectItems[i + 1] = Project(ev.id, ev.description)
                } catch (e: JSONException) {
                    LogUtility.e(TAG, e)
                }
            }
            val adapterProject =
                ArrayAdapter(this@CarLoginActivity, android.R.layout.simple_dropdown_item_1line, projectItems)
            projectNumberSpinner.adapter = adapterProject
            // The status list is saved as JSON under "carStatus" in the default preferences;
            // commit writes synchronously.
            val sharedPreferences: SharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this@CarLoginActivity)
            val editor = sharedPreferences.edit()
            editor.putString("carStatus", Gson().toJson(statusArray).toString())
            editor.commit()
        } else {
            Toast.makeText(
                this@CarLoginActivity,
                getString(R.string.server_error_msg), Toast.LENGTH_SHORT
            ).show()
        }
    }


    /**
     * Reply statuses: 1 or 2 mean logged in, 3 means the car is in use by someone else and asks to
     * retry with isKickOff true, anything else is a failure shown with its code.
     */
    suspend fun handleCarLogin(
        loginType: Int, car: Car? = null,
        isDriver: Boolean = false, projectId: String = "", isKickOff: Boolean = false
    ) {
        withContext(Dispatchers.Main) {
            // The type is written before the request, whatever its outcome.
            runTimeConfig.setInt("carLoggedInType", loginType)
            val resultObj = RetrofitNetworkManager.performRequest(
                TAG, Connectivity(this@CarLoginActivity), false,
                { carLoginRequest(loginType, car,
                    isDriver, projectId, isKickOff) }
            )

            if (resultObj != null) {
                LogUtility.i(TAG, "handleCarLogin() >> resultObj: $resultObj")
                var intRes = 0
                try {
                    // If reading status throws, intRes stays 0 and the call falls into the failure
                    // branch.
                    intRes = resultObj.status
                } catch (e: JSONException) {
                    LogUtility.e(TAG, e.message, e.cause)
                }
                when (intRes) {
                    1, 2 -> {
                        try {
                            runTimeConfig.setInt("vehicleLoginId", resultObj.vehicleLoginId)
                        } catch (e: JSONException) {
                            LogUtility.e(TAG, e)
                        }
                        runTimeConfig.setBoolean("carLoggedIn", true)

                        // Checks the activity field carLoginType rather than the loginType
                        // parameter; driver and passenger logins also store the driver flag and
                        // the car's description and id.
                        if (this@CarLoginActivity.carLoginType != MOBILE) {
                            runTimeConfig.setString("carIsDriver", isDriver.toString())
                            runTimeConfig.setString("carDesc", car!!.description)
                            runTimeConfig.setInt("carId", car.id)
                        }
                        // Driver logins store status id "1"; passenger and mobile logins store
                        // "9000".
                        if (this@CarLoginActivity.carLoginType == DRIVER) {
                            runTimeConfig.setString("carStatusId", "1")
                        } else {
                            runTimeConfig.setString("carStatusId", "9000")
                        }
                        Toast.makeText(
                            this@CarLoginActivity,
                            getString(R.string.login_successful),
                            Toast.LENGTH_SHORT
                        ).show()
                        finish()
                    }

                    3 -> {
                        // The car is already in use; ask before logging in anyway
                        try {
                            // The message is the other user's name followed by the confirmation
                            // text; OK starts a new coroutine with its own progress dialog and
                            // retries using the current carLoginType and selectedCar fields with
                            // isKickOff true.
                            AlertDialog.Builder(this@CarLoginActivity)
                                .setTitle(this@CarLoginActivity.getString(R.string.app_name))
                                .setMessage(
                                    """
                                        ${resultObj.loggedUserName} ${getString(R.string.car_login_confirmation)}
                                        """.trimIndent()
                                )
                                .setPositiveButton(getString(R.string.ok)) { dialog, id ->
                                    lifecycleScope.launch {
                                        val pd = showProgressDialog()
                                        try {
                                            handleCarLogin(
                                                carLoginType,
                                                selectedCar,
                                                isDriver,
                                                projectId,
                                                true
                                            )
                                        } finally {
                                            hideProgressDialog(pd)
                                        }
                                    }
                                }
                                .setNegativeButton(getString(R.string.cancel)) { dialog, id -> dialog.dismiss() }
                                .create().show()
                        } catch (e: JSONException) {
                            LogUtility.e(TAG, e.message, e.cause)
                        }

                    }

                    else -> {
                        // Any other code clears the logged-in flag and appends the code to the
                        // error text, so status 4 shows the message followed by "4".
                        runTimeConfig.setBoolean("carLoggedIn", false)
                        Toast.makeText(
                            this@CarLoginActivity, resources.getString(
                                R.string.car_logout_error
                            ).toString() + intRes, Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } else {
                // With no reply, only "carLoggedInType" has been changed by this call.
                Toast.makeText(
                    this@CarLoginActivity,
                    getString(R.string.server_error_msg), Toast.LENGTH_SHORT
                ).show()
            }
        }
    }


    /**
     * Status 1 or 5 counts as logged out; the flag is cleared, statusId is stored as a string and
     * the saved position is removed. The dialog is dismissed and the activity finished in every
     * case, including a null reply.
     */
    suspend fun handleCarLogout(statusId: Int, pd: ProgressDialog) = withContext(Dispatchers.Main) {
        val result = RetrofitNetworkManager.performRequest(
            TAG, Connectivity(this@CarLoginActivity), false,
            { carLogoutRequest() }
        )

        if (result != null) {
            var intRes = 0
            try {
                intRes = result.status
                LogUtility.i(TAG, "CarLogoutTask >> logout status: $intRes")
            } catch (e: JSONException) {
                LogUtility.e(TAG, e.message, e.cause)
            }
            // For example status 5 logs out, while status 2 shows the error text followed by "2"
            // and leaves the login stored.
            if (intRes == 1 || intRes == 5) {
                runTimeConfig.setBoolean("carLoggedIn", false)
                runTimeConfig.setString("carStatusId", "" + statusId)
                runTimeConfig.remove("CarLoginPosition")
                runTimeConfig.remove("CarLoginPositionTime")
                Toast.makeText(
                    this@CarLoginActivity, resources.getString(R.string.logout_successful).toString(), Toast.LENGTH_SHORT
                ).show()
            } else {
                Toast.makeText(
                    this@CarLoginActivity, resources.getString(R.string.car_logout_error).toString() + intRes, Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            Toast.makeText(
                this@CarLoginActivity,
                getString(R.string.server_error_msg), Toast.LENGTH_SHORT
            ).show()
        }

        pd.dismiss()
        finish()
    }


    /**
     * Status 1 confirms the upload; any other code, including 0 when reading the status throws, is
     * shown after the error text. The activity finishes in every case.
     */
    suspend fun handleCarPositionUpdate(pd: ProgressDialog) = withContext(Dispatchers.Main) {
        val resultObject = RetrofitNetworkManager.performRequest(
            TAG, Connectivity(this@CarLoginActivity), false,
            { carPositionUpdateRequest() }
        )

        if (resultObject != null) {
            var intRes = 0
            try {
                intRes = resultObject.status
                LogUtility.i(TAG, "CarPositionUpdateTask >> Update Position status: $intRes")
            } catch (e: JSONException) {
                LogUtility.e(TAG, e.message, e.cause)
            }
            if (intRes == 1) {
                Toast.makeText(
                    this@CarLoginActivity, resources.getString(R.string.car_login_position_update).toString(), Toast.LENGTH_SHORT
                ).show()
            } else {
                Toast.makeText(
                    this@CarLoginActivity, resources.getString(R.string.car_logout_error).toString() + intRes, Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            Toast.makeText(
                this@CarLoginActivity,
                getString(R.string.server_error_msg), Toast.LENGTH_SHORT
            ).show()
        }

        pd.dismiss()
        finish()

    }



    /**
     * Each network call shows its own dialog and hands it to the matching hide call in a finally
     * block.
     */
    fun showProgressDialog(): ProgressDialog {
        return ProgressDialog.show(
            this,
            this.getString(R.string.app_name),
            this.getString(R.string.please_wait)
        )
    }

    /**
     * Checking isShowing keeps this harmless when a handler has already dismissed the dialog.
     */
    fun hideProgressDialog(progressDialog: ProgressDialog) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss()
        }

    }
}

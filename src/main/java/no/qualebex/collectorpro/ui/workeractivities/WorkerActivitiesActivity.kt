/*
 * Runs the worker-activity screen, which builds its views in code. It lets the user pick a
 * vehicle, an activity and a roder to start work, and later stops that work or sends voice
 * messages. The runtime config flag "isActivityStarted" and the "NewActivityId" intent extra
 * decide which layout appears; a positive NewActivityId marks a switch to another activity. Start,
 * stop and voice-message actions each fill a string map of Activity fields with ActivityType 0, 2
 * or 1 and post it from a lifecycle coroutine behind a progress dialog. Recordings come back from
 * VoiceMessageActivity as a file path in audioFileName, and a map carrying that path is sent as a
 * multipart upload. The runtime config also supplies the last chosen car and the stored roder,
 * vehicle and work ids.
 */
package no.qualebex.collectorpro.ui.workeractivities

import androidx.appcompat.app.AppCompatActivity
import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import dagger.hilt.android.AndroidEntryPoint

import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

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
import no.qualebex.collectorpro.domain.network.retrofit.activity.ActivityService
import no.qualebex.collectorpro.domain.network.retrofit.externaldata.ExternalDataService
import no.qualebex.collectorpro.domain.network.urlconnection.NetworkManager
import no.qualebex.collectorpro.ui.carlogin.CarLoginActivity

import org.apache.http.HttpStatus
import org.apache.http.client.HttpClient
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.mime.HttpMultipartMode
import org.apache.http.entity.mime.MultipartEntity
import org.apache.http.entity.mime.content.FileBody
import org.apache.http.entity.mime.content.StringBody
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.params.BasicHttpParams
import org.apache.http.params.HttpConnectionParams
import org.apache.http.params.HttpParams
import org.apache.http.protocol.BasicHttpContext
import org.apache.http.protocol.HttpContext

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

@AndroidEntryPoint(AppCompatActivity::class)
class WorkerActivitiesActivity : Hilt_WorkerActivitiesActivity(), View.OnClickListener,
    EasyPermissions.PermissionCallbacks {


    /**
     * True when the runtime config says an activity is running. It selects between the start form
     * and the stop layouts, and it also skips the initial list loading in onCreate.
     */
    private var activityStarted = false
    /**
     * Set when the intent asks to switch to another activity. The start request then reuses the
     * stored roder and vehicle ids, the stop form omits the OK checkbox and voice button, and the
     * stop is always reported as OK.
     */
    var activityChange = false
    /**
     * Activity id from the NewActivityId extra; 0 means no switch was requested.
     */
    private var newActivity = 0

    /**
     * Roder picker, assigned only by generateStartActivityFields; startWorkerActivity reads its
     * selected item with !!, so the start form must have been built first.
     */
    private var spRoder: Spinner? = null

    /**
     * Assigned only when the start form is built; loadData attaches its adapter and item listener
     * with !!.
     */
    private var atxtActivity: AutoCompleteTextView? = null
    /**
     * Assigned only when the start form is built; loadData attaches the car adapter and may
     * restore a stored car into it.
     */
    private var atxtCar: AutoCompleteTextView? = null
    /**
     * Exists only on the stop form when no switch is running; while null, stopWorkerActivity
     * reports not-OK unless activityChange is set.
     */
    private var chkOK: CheckBox? = null
    /**
     * Exists only when ActivityShowAmount is true; while null, the stop request sends amount "0".
     */
    private var edtAmount: EditText? = null

    /**
     * Request map used by startWorkerActivity. Every call writes the same seven keys, so each call
     * overwrites every entry from a previous call.
     */
    private val values = HashMap<String, String>()

    private lateinit var networkManager: NetworkManager
    lateinit var auth: Auth
    private lateinit var rtc: RunTimeConfig

    /**
     * Set only by a dropdown pick or by restoring a stored car in loadData. Any edit of the car
     * text clears it, so typed text alone never counts as a selection.
     */
    var selectedCar: CarLoginActivity.Car? = null
    /**
     * Set by a dropdown pick, or in onCreate for a switch; like the car, any edit of the activity
     * text clears it.
     */
    var selectedActivity: WorkerActivity? = null
    /**
     * File path returned by VoiceMessageActivity. An empty string means nothing was recorded; a
     * non-empty value adds the audioUrl key, and that key sends the request through the multipart
     * upload.
     */
    var audioFileName = ""

    @Inject lateinit var activityService: ActivityService
    @Inject lateinit var externalDataService: ExternalDataService

    /**
     * The started flag and the switch extras are read before any view is built, because
     * generateFields branches on activityStarted and activityChange.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        auth = Auth(this)
        rtc = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        networkManager = NetworkManager(this)

        // String.toBoolean is true only for "true" in any letter case, so a missing key ("")
        // leaves the start form in place.
        if (rtc.getString("isActivityStarted", "").toBoolean()) {
            activityStarted = true
        }

        newActivity = intent.getIntExtra("NewActivityId", 0)
        val newActivityShowAmount = intent.getBooleanExtra("NewActivityShowAmount", false)

        // A switch seeds selectedActivity with an empty description and the show-amount flag taken
        // from the extras.
        if (newActivity > 0) {
            activityChange = true
            selectedActivity = WorkerActivity(newActivity, "", newActivityShowAmount)
        }

        generateFields(activityStarted)

        // Lists are loaded only for the start form, the only layout with car, activity and roder
        // pickers. The finally block closes the dialog even if loading throws or the coroutine is
        // cancelled.
        if (!activityStarted) lifecycleScope.launch {
            val progressDialog = ProgressDialog.show(
                this@WorkerActivitiesActivity,
                getString(R.string.app_name),
                getString(R.string.loading_data)
            )
            try {
                loadData()
            } finally {
                dismissProgressDialog(progressDialog)
            }
        }

    }

    /**
     * Chooses the screen. Not started shows the start form; started without a switch shows the
     * stop and voice buttons. Started with a switch shows the stop form when ActivityShowAmount is
     * true, and otherwise sends the stop at once without setting any content view.
     */
    private fun generateFields(isActivityStarted: Boolean) {
        val ll: View

        if (isActivityStarted) {
            if (activityChange) {
                if (rtc.getString("ActivityShowAmount", "").toBoolean()) {
                    ll = generateStopActivityFields()
                    setContentView(ll)
                } else {
                    stopWorkerActivity()
                }
            } else {
                ll = generateStopActivityButtons()
                setContentView(ll)
                return
            }
        } else {
            ll = generateStartActivityFields()
            setContentView(ll)
        }
    }

    /**
     * Builds a scroll view with car and activity autocomplete fields, a roder spinner and the
     * start button. The pickers are stored in fields so that loadData can fill them and
     * startWorkerActivity can read them.
     */
    private fun generateStartActivityFields(): View {
        val context: Context = this
        val sv = ScrollView(context)
        val ll = LinearLayout(context)
        ll.orientation = LinearLayout.VERTICAL

        // Background
        ll.setBackgroundResource(R.drawable.xx_main_bg)

        // Heading
        val heading = TextView(context)
        heading.text = getString(R.string.title_worker_activity)
        heading.textSize = 20f
        heading.gravity = Gravity.CENTER
        heading.isAllCaps = true
        heading.setTextColor(ContextCompat.getColor(context, R.color.highlighted_text_color))
        heading.setBackgroundResource(R.color.heading_background_color)
        ll.addView(heading)

        // Margins
        val sm =
            resources.getDimension(R.dimen.large_spacing).toInt()
        val lm =
            resources.getDimension(R.dimen.extra_large_spacing).toInt()

        // Select car
        val llActivitiesroder = LinearLayout(context)
        llActivitiesroder.orientation = LinearLayout.VERTICAL
        llActivitiesroder.setPadding(sm, lm, sm, sm)

        // Select Car
        val txtCar = AutoCompleteTextView(context)
        atxtCar = txtCar
        txtCar.hint = getString(R.string.hint_car)
        txtCar.setBackgroundResource(R.drawable.shape_rounded_corners_purple)
        // Touching the field opens the full suggestion list. Returning false leaves the touch
        // unconsumed, so the field still takes focus and places the cursor.
        txtCar.setOnTouchListener { _, _ ->
            atxtCar!!.showDropDown()
            false
        }
        // Suggestions start filtering after a single typed character.
        txtCar.threshold = 1
        txtCar.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Clearing on every edit means a car only counts when picked from the list, because a
            // list pick sets selectedCar after its text is written.
            override fun afterTextChanged(s: Editable?) {
                selectedCar = null
            }
        })
        val smSp =
            resources.getDimension(R.dimen.medium_spacing).toInt()
        txtCar.setPadding(smSp, smSp, smSp, smSp)

        llActivitiesroder.addView(txtCar)
        // Each picker sits in its own padded vertical row inside the outer layout.
        ll.addView(llActivitiesroder)

        // Select activity
        val llActivities = LinearLayout(context)
        llActivities.orientation = LinearLayout.VERTICAL
        llActivities.setPadding(sm, lm, sm, sm)

        // Activities
        val txtActivity = AutoCompleteTextView(context)
        atxtActivity = txtActivity
        txtActivity.hint = getString(R.string.hint_activity)
        txtActivity.setBackgroundResource(R.drawable.shape_rounded_corners_purple)
        txtActivity.setOnTouchListener { _, _ ->
            atxtActivity!!.showDropDown()
            false
        }
        txtActivity.threshold = 1
        txtActivity.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Same rule as the car field: only a list pick keeps an activity selected.
                selectedActivity = null
            }
        })
        val activityPadding =
            resources.getDimension(R.dimen.medium_spacing).toInt()
        txtActivity.setPadding(activityPadding, activityPadding, activityPadding, activityPadding)

        llActivities.addView(txtActivity)
        ll.addView(llActivities)

        // Select roder
        val llRoder = LinearLayout(context)
        llRoder.orientation = LinearLayout.VERTICAL
        llRoder.setPadding(sm, lm, sm, sm)

        // Select roder
        val roderSpinner = Spinner(context)
        // Filled with Roder items by loadData. Each Roder's toString supplies its row text.
        spRoder = roderSpinner
        roderSpinner.setBackgroundResource(R.drawable.shape_rounded_corners_purple)
        llRoder.addView(roderSpinner)

        ll.addView(llRoder)

        // Buttons
        val buttonParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

        val llButtons = LinearLayout(context)
        llButtons.orientation = LinearLayout.HORIZONTAL
        llButtons.layoutParams = buttonParam
        llButtons.setPadding(sm, lm, sm, sm)

        // Start Activity

        val btn = Button(context)
        // onClick routes the press by this id.
        btn.id = R.id.WAA_ID_BUTTON_START_ACTIVITY
        btn.setText(R.string.start_activity)
        btn.isAllCaps = true
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.form_button_text_size))
        btn.layoutParams = buttonParam

        // Button colour
        btn.setTextColor(ContextCompat.getColor(context, R.color.button_text_color))
        btn.setBackgroundResource(R.drawable.button_submit_yellow)
        btn.setOnClickListener(this)
        llButtons.addView(btn)
        ll.addView(llButtons)

        sv.addView(ll)

        return sv
    }

    /**
     * Shown while an activity runs and no switch was asked for. Its stop button only swaps in the
     * stop form and sends nothing; the voice button records a stand-alone message.
     */
    private fun generateStopActivityButtons(): View {
        val context: Context = this
        val sv = ScrollView(context)
        val ll = LinearLayout(context)
        ll.orientation = LinearLayout.VERTICAL

        // Background
        ll.setBackgroundResource(R.drawable.xx_main_bg)

        // Heading
        val heading = TextView(context)
        heading.text = getString(R.string.title_worker_activity)
        heading.textSize = 20f
        heading.gravity = Gravity.CENTER
        heading.isAllCaps = true
        heading.setTextColor(ContextCompat.getColor(context, R.color.highlighted_text_color))
        heading.setBackgroundResource(R.color.heading_background_color)
        ll.addView(heading)

        // Buttons

        val buttonParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f)
        // The margins are in pixels, so they do not scale with screen density.
        buttonParam.setMargins(50, 50, 50, 50)


        // Stop Activity
        val llButtonStopActivityView = LinearLayout(context)
        llButtonStopActivityView.orientation = LinearLayout.HORIZONTAL
        val btnStopActivityView = Button(context)
        // onClick answers this id by replacing the content with generateStopActivityFields.
        btnStopActivityView.id = R.id.WAA_ID_BUTTON_STOP_ACTIVITY_VIEW
        btnStopActivityView.setText(R.string.stop_activity)
        btnStopActivityView.textSize = 25f
        btnStopActivityView.setTextColor(ContextCompat.getColor(context, R.color.yellow))

        btnStopActivityView.layoutParams = buttonParam
        btnStopActivityView.setBackgroundResource(R.drawable.xx_button_bg)
        btnStopActivityView.setOnClickListener(this)
        llButtonStopActivityView.addView(btnStopActivityView)
        ll.addView(llButtonStopActivityView)

        // Send voice message
        val llButtonVoiceMessage = LinearLayout(context)
        llButtonVoiceMessage.orientation = LinearLayout.HORIZONTAL
        val btnVoiceMessage = Button(context)
        // This id leads to a recording that onActivityResult uploads on its own as ActivityType 1.
        btnVoiceMessage.id = R.id.WAA_ID_BUTTON_VOICE_MESSAGE
        btnVoiceMessage.setText(R.string.voice_message)
        btnVoiceMessage.textSize = 25f
        btnVoiceMessage.setTextColor(ContextCompat.getColor(context, R.color.yellow))

        btnVoiceMessage.layoutParams = buttonParam
        btnVoiceMessage.setBackgroundResource(R.drawable.xx_button_bg)
        btnVoiceMessage.setOnClickListener(this)
        llButtonVoiceMessage.addView(btnVoiceMessage)
        ll.addView(llButtonVoiceMessage)

        sv.addView(ll)

        return sv
    }

    /**
     * Builds the stop form. The OK checkbox and voice button are left out during a switch, and the
     * amount field appears only when the runtime ActivityShowAmount value is "true".
     */
    private fun generateStopActivityFields(): View {
        val context: Context = this
        val sv = ScrollView(context)
        val ll = LinearLayout(context)
        ll.orientation = LinearLayout.VERTICAL

        // Background
        ll.setBackgroundResource(R.drawable.xx_main_bg)

        // Heading
        val heading = TextView(context)
        heading.text = getString(R.string.title_worker_activity)
        heading.textSize = 20f
        heading.gravity = Gravity.CENTER
        heading.isAllCaps = true
        heading.setTextColor(ContextCompat.getColor(context, R.color.highlighted_text_color))
        heading.setBackgroundResource(R.color.heading_background_color)
        ll.addView(heading)

        // Margins
        val smallSpace =
            resources.getDimension(R.dimen.small_spacing).toInt()
        val mediumSpace =
            resources.getDimension(R.dimen.medium_spacing).toInt()
        val largeSpace =
            resources.getDimension(R.dimen.large_spacing).toInt()

        // Ok?
        if (!activityChange) {
            val llCheckboxes = LinearLayout(context)
            llCheckboxes.setBackgroundResource(R.drawable.form_list_bg)
            llCheckboxes.orientation = LinearLayout.VERTICAL
            llCheckboxes.setPadding(
                mediumSpace,
                largeSpace,
                mediumSpace,
                largeSpace
            )

            // Is everything okay?
            val llCheckbox1 = LinearLayout(context)
            llCheckbox1.orientation = LinearLayout.VERTICAL
            llCheckbox1.setPadding(
                mediumSpace,
                largeSpace,
                mediumSpace,
                largeSpace
            )

            // Starts ticked, so a stop reports everything OK unless the user unticks it.
            val textView = CheckBox(context)
            chkOK = textView
            textView.text = getString(R.string.is_everything_ok)
            textView.setPadding(75, 0, 0, 0)
            textView.isChecked = true
            llCheckbox1.addView(textView)
            ll.addView(llCheckbox1)
        }

        // Only show amount field if setting on
        val rtc = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        if (rtc.getString("ActivityShowAmount", "").toBoolean()) {
            // All fields
            val llFields = LinearLayout(context)
            llFields.orientation = LinearLayout.VERTICAL
            llFields.setPadding(
                mediumSpace,
                largeSpace,
                mediumSpace,
                largeSpace
            )

            // Amount
            val txtViewAmount = TextView(context)
            txtViewAmount.text = getString(R.string.amount)
            txtViewAmount.textSize = 20f
            txtViewAmount.setTextColor(Color.WHITE)
            llFields.addView(txtViewAmount)

            val editText = EditText(context)
            edtAmount = editText
            // Numeric input with a decimal point allowed. The text is sent unchanged as
            // ActivityAmount, e.g. "12.5" goes out as "12.5".
            editText.inputType =
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            editText.setPadding(
                smallSpace,
                smallSpace,
                smallSpace,
                smallSpace
            )
            llFields.addView(editText)
            ll.addView(llFields)
        }
        // One params object is shared by both button rows and both buttons on this form.
        val buttonParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f)
        buttonParam.setMargins(smallSpace, largeSpace, smallSpace, smallSpace)

        if (!activityChange) {
            // Voice message
            val llButtonVoiceMessage = LinearLayout(context)
            llButtonVoiceMessage.orientation = LinearLayout.HORIZONTAL
            llButtonVoiceMessage.layoutParams = buttonParam
            val btnVoiceMessage = Button(context)
            // A separate id makes the recorder launch carry fromStopActivity. onActivityResult
            // then skips the separate upload, and the path travels with the later stop request.
            btnVoiceMessage.id = R.id.WAA_ID_BUTTON_VOICE_MESSAGE_STOP_ACTIVITY
            btnVoiceMessage.setText(R.string.voice_message)
            btnVoiceMessage.textSize = 25f
            btnVoiceMessage.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.yellow
                )
            )
            btnVoiceMessage.layoutParams = buttonParam
            btnVoiceMessage.setBackgroundResource(R.drawable.xx_button_bg)
            btnVoiceMessage.setOnClickListener(this)
            llButtonVoiceMessage.addView(btnVoiceMessage)
            ll.addView(llButtonVoiceMessage)
        }

        // Stop Activity
        val llButtonStopActivity = LinearLayout(context)
        llButtonStopActivity.orientation = LinearLayout.HORIZONTAL
        llButtonStopActivity.layoutParams = buttonParam

        val btnStopActivity = Button(context)
        // The same id the switch case ends on; onClick answers it with stopWorkerActivity.
        btnStopActivity.id = R.id.WAA_ID_BUTTON_STOP_ACTIVITY
        btnStopActivity.setText(R.string.stop_activity)
        btnStopActivity.textSize = 25f
        btnStopActivity.setTextColor(ContextCompat.getColor(context, R.color.yellow))
        btnStopActivity.layoutParams = buttonParam
        btnStopActivity.setBackgroundResource(R.drawable.xx_button_bg)
        btnStopActivity.setOnClickListener(this)
        llButtonStopActivity.addView(btnStopActivity)
        ll.addView(llButtonStopActivity)
        sv.addView(ll)

        return sv
    }

    /**
     * Fills the shared values map for a start (ActivityType 0) and posts it. Without a switch it
     * reads the picked roder, activity and car, so the null checks in onClick must pass first.
     * With a switch it uses the stored roder and vehicle ids and the new activity id.
     */
    fun startWorkerActivity() {


        if (!activityChange) {
            // The spinner must hold a roder; if it is empty, selectedItem is null and this cast
            // throws.
            val roder = spRoder!!.selectedItem as Roder
            values["ActivityRoderId"] = "" + roder.id
            values["ActivityId"] = "" + selectedActivity!!.id
            values["ActivityVehicleId"] = "" + selectedCar!!.id

        } else {
            values["ActivityRoderId"] = rtc.getString("ActivityRoderId", "")
            values["ActivityId"] = "$newActivity"
            values["ActivityVehicleId"] = rtc.getString("ActivityVehicleId", "")
        }

        // A start always sends amount 0, work id 0 and not-OK.
        values["ActivityAmount"] = "0"
        values["ActivityWorkId"] = "0"
        values["IsEverythingOk"] = false.toString()
        values["ActivityType"] = "0"

        // The dialog is dismissed in finally, whether the request succeeds, fails or is cancelled.
        lifecycleScope.launch {
            val progressDialog = showActivityConfigProgressDialog()
            try {
                sendActivityRequest(0, values)
            } finally {
                dismissProgressDialog(progressDialog)
            }
        }


    }

    /**
     * Builds a new map for a stop (ActivityType 2). It uses the stored ActivityWorkId and zeros
     * for the roder, activity and vehicle ids.
     */
    private fun stopWorkerActivity() {
        LogUtility.i(TAG, "stopWorkerActivity()")
        val rtc = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        val values = HashMap<String, String>()
        var isOk = false

        // The checkbox decides isOk when it exists. A switch always reports OK, because its form
        // has no checkbox.
        if (chkOK != null) isOk = chkOK!!.isChecked
        if (activityChange) isOk = true

        var amount = "0"
        if (edtAmount != null) {
            amount = edtAmount!!.text.toString()
            // An empty amount field is sent as "0"; any other text is sent unchanged.
            if (amount == "") amount = "0"
        }
        values["ActivityAmount"] = amount
        values["IsEverythingOk"] = isOk.toString()
        values["ActivityRoderId"] = "0"
        values["ActivityId"] = "0"
        values["ActivityWorkId"] = rtc.getString("ActivityWorkId", "")
        values["ActivityVehicleId"] = "0"
        values["ActivityType"] = "2"

        // A recording made through the stop form's voice button is attached to this stop request,
        // which turns it into a multipart upload.
        if (audioFileName != "") {
            values["audioUrl"] = audioFileName
        }
        lifecycleScope.launch {
            val progressDialog = showActivityConfigProgressDialog()
            try {
                sendActivityRequest(2, values)
            } finally {
                dismissProgressDialog(progressDialog)
            }
        }

    }

    /**
     * Sends a voice message on its own as ActivityType 1 against the stored work id.
     * onActivityResult calls it after a recording that was not started from the stop form.
     */
    private fun uploadVoiceMessage() {
        val rtc = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        val values = HashMap<String, String>()

        values["ActivityAmount"] = "0"
        values["IsEverythingOk"] = false.toString()
        values["ActivityRoderId"] = "0"
        values["ActivityId"] = "0"
        values["ActivityWorkId"] = rtc.getString("ActivityWorkId", "")
        values["ActivityVehicleId"] = "0"
        values["ActivityType"] = "1"

        // Without a path the request carries no audio and is sent as a plain activity request.
        if (audioFileName != "") {
            values["audioUrl"] = audioFileName
        }

        LogUtility.i("WorkerActivitiesActivity", "uploadVoiceMessage()" + values)

        lifecycleScope.launch {
            val progressDialog = showActivityConfigProgressDialog()
            try {
                sendActivityRequest(1, values)
            } finally {
                dismissProgressDialog(progressDialog)
            }
        }

    }


    /**
     * Builds a non-cancelable dialog with one OK button. With exit true (the default), OK also
     * closes this screen, as happens when the initial lists fail to load; callers pass false to
     * keep the screen open for another try.
     */
    internal fun getDialog(message: String, exit: Boolean = true): AlertDialog {
        val builder = AlertDialog.Builder(this)
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok)) { dialog1, _ ->
            dialog.dismiss()
            if (exit) finish()
        }
        dialog.setMessage(message)
        return dialog
    }

    /**
     * Each button was built with one of these ids and this activity as its click listener.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.WAA_ID_BUTTON_START_ACTIVITY -> {
                // A normal start needs both a picked car and a picked activity. It then asks the
                // server whether the vehicle is in use before sending anything.
                if (!activityChange) {
                    if (selectedCar != null) {
                        if (selectedActivity != null) {
                            lifecycleScope.launch {
                                checkVehicleInUseAndStartActivity()
                            }
                        } else {
                            getDialog(getString(R.string.please_select_activity), false).show()
                        }
                    } else {
                        getDialog(getString(R.string.please_select_car), false).show()
                    }
                } else {
                    // A switch sends the start at once, without the in-use check, using the same
                    // field values startWorkerActivity builds for a switch.
                    val rtc = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME)
                    val values = HashMap<String, String>()
                    values["ActivityAmount"] = "0"
                    values["IsEverythingOk"] = false.toString()
                    values["ActivityRoderId"] = rtc.getString("ActivityRoderId", "")
                    values["ActivityId"] = "$newActivity"
                    values["ActivityWorkId"] = "0"
                    values["ActivityVehicleId"] = rtc.getString("ActivityVehicleId", "")
                    values["ActivityType"] = "0"
                    lifecycleScope.launch {
                        val progressDialog = showActivityConfigProgressDialog()
                        try {
                            sendActivityRequest(0, values)
                        } finally {
                            dismissProgressDialog(progressDialog)
                        }
                    }
                }
            }
            R.id.WAA_ID_BUTTON_STOP_ACTIVITY -> {
                stopWorkerActivity()
            }
            R.id.WAA_ID_BUTTON_STOP_ACTIVITY_VIEW -> {
                // Only swaps the layout; nothing is sent until the stop button on the new form is
                // pressed.
                setContentView(generateStopActivityFields())
            }
            R.id.WAA_ID_BUTTON_VOICE_MESSAGE -> {
                // The permission is requested first. Its request code tells onPermissionsGranted
                // to resume with a plain voice message.
                if (!EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
                    EasyPermissions.requestPermissions(
                        this,
                        getString(R.string.record_audio_permission_rationale),
                        RECORD_AUDIO_PERMISSION_FOR_VOICE_REQUEST_CODE,
                        Manifest.permission.RECORD_AUDIO
                    )
                } else {
                    goToVoiceMessage()
                }
            }
            R.id.WAA_ID_BUTTON_VOICE_MESSAGE_STOP_ACTIVITY -> {
                // The permission is requested first. Its request code tells onPermissionsGranted
                // to resume with the stop-form recording.
                if (!EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
                    EasyPermissions.requestPermissions(
                        this,
                        getString(R.string.record_audio_permission_rationale),
                        RECORD_AUDIO_PERMISSION_FOR_VOICE_AND_STOP_ACTIVITY_REQUEST_CODE,
                        Manifest.permission.RECORD_AUDIO
                    )
                } else {
                    goToVoiceMessageAndStop()
                }
            }
        }
    }

    /**
     * Shared "please wait" dialog for every activity request.
     */
    private fun showActivityConfigProgressDialog(): ProgressDialog {
        return ProgressDialog.show(
            this@WorkerActivitiesActivity,
            getString(R.string.app_name),
            getString(R.string.please_wait)
        )
    }

    /**
     * Skips a null dialog or one that is no longer showing, so it can always run in the finally
     * blocks.
     */
    private fun dismissProgressDialog(progressDialog: ProgressDialog?) {
        if (progressDialog != null && progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    /**
     * Takes the recording path only for a RESULT_OK from the recorder; a cancelled recording
     * leaves audioFileName unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VOICE_MESSAGE_REQ_CODE && resultCode == RESULT_OK) {
            requireNotNull(data)
            // The !! throws if the result carries no audioFileName extra.
            audioFileName = data.getStringExtra("audioFileName")!!
            // A message recorded while stopping the activity is not uploaded separately.
            if (!data.getBooleanExtra("fromStopActivity", false)) {
                uploadVoiceMessage()
            }
        }
    }

    /**
     * Asks the server whether the picked vehicle is in use. A null result counts as a failed
     * request and shows a toast; true asks the user to confirm; false starts the activity at once.
     */
    private suspend fun checkVehicleInUseAndStartActivity() {
        withContext(Dispatchers.Main) {
            val connectivity = Connectivity(this@WorkerActivitiesActivity)
            val inUse = RetrofitNetworkManager.performRequest(
                TAG,
                connectivity,
                false
            ) {
                checkVehicleInUse()
            }
            // The screen stays open after this toast, so the user can press start again.
            if (inUse == null) {
                Toast.makeText(
                    this@WorkerActivitiesActivity,
                    getString(R.string.server_error_msg), Toast.LENGTH_SHORT
                ).show()
                return@withContext
            }
            // Ask for confirmation before starting with a vehicle that is in use
            if (inUse == true) {
                LogUtility.i(TAG, "checkVehicle: returned is in use.")
                val builder: AlertDialog.Builder =
                    AlertDialog.Builder(this@WorkerActivitiesActivity)
                val dialog = builder.create()
                dialog.setCancelable(false)
                dialog.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.ok)
                ) { dialog1, _ ->
                    dialog.dismiss()
                    // The start is sent only on OK; Cancel just closes the dialog and leaves the
                    // form as it is.
                    startWorkerActivity()
                }
                dialog.setButton(
                    AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.cancel)) { dialog1, _ ->
                    dialog.dismiss()
                }
                dialog.setMessage(getString(R.string.vehicle_is_in_use))
                dialog.show()
            } else {
                startWorkerActivity()
                LogUtility.i(TAG, "checkVehicle: returned is NOT in use.")
            }
        }
    }

    /**
     * Loads vehicles, then activities, then roder, one request after another. Each later request
     * is skipped when the one before returned null, and any null ends in the error dialog that
     * closes the screen.
     */
    private suspend fun loadData() {
        withContext(Dispatchers.Main) {
            var tmp: CarLoginActivity.Car? = null
            var activity: Array<WorkerActivity?>
            var roder: Array<Roder?>
            val connectivity = Connectivity(this@WorkerActivitiesActivity)
            val vehicleListResponse = RetrofitNetworkManager.performRequest(
                TAG, connectivity, false
            ) {
                loadVehicles()?.data
            }
            // Chaining on null means, for example, that a failed vehicle request never sends the
            // activity or roder request.
            val activityResponse = if (vehicleListResponse == null) null else
                RetrofitNetworkManager.performRequest(
                    TAG, connectivity, false
                ) {
                    loadActivities()
                }
            val roderResponse = if (activityResponse == null) null else
                RetrofitNetworkManager.performRequest(
                    TAG, connectivity, false
                ) {
                    loadRoder()
                }
            if (vehicleListResponse == null || activityResponse == null || roderResponse == null) {
                val dialog = getDialog(getString(R.string.server_error_msg))
                dialog.show()
                return@withContext
            }
            // Activities
            val activities = activityResponse.data
            // Vehicles become Car items built from id and description; the car dropdown shows and
            // filters on their toString text.
            val vehicles = vehicleListResponse.map {
                CarLoginActivity.Car(
                    it.id,
                    it.description
                )
            }.toTypedArray()
            val carAdapter = ArrayAdapter(
                this@WorkerActivitiesActivity,
                android.R.layout.simple_dropdown_item_1line, vehicles
            )
            atxtCar!!.setAdapter(carAdapter)
            atxtCar!!.onItemClickListener =
                OnItemClickListener { parent, view, pos, id ->
                    selectedCar = parent.getItemAtPosition(pos) as CarLoginActivity.Car
                    // The car's toString text is stored as its key, and the restore below matches
                    // on that same text.
                    rtc.setString("selectedCar", selectedCar.toString())
                }
            // This local holds the stored text and shadows the field, so the field is reached
            // through the qualified name below.
            val selectedCar = rtc.getString("selectedCar", "")
            if (selectedCar != "") {
                // The first vehicle whose text equals the stored text is taken.
                for (i in vehicles.indices) {
                    val car = vehicles[i]
                    if (car.toString() == selectedCar) {
                        tmp = car
                        break
                    }
                }
                // The text is set first, since editing the text clears the chosen car.
                if (tmp != null) atxtCar!!.setText(selectedCar)
                this@WorkerActivitiesActivity.selectedCar = tmp
                // A stored car missing from the new list has its stored key cleared, so later
                // loads skip the search.
                if (this@WorkerActivitiesActivity.selectedCar == null) {
                    LogUtility.e(
                        TAG,
                        "Could not find preselected car, clearing selectedCar runtime config"
                    )
                    rtc.setString("selectedCar", "")
                }
            }
            // A null activity list leaves the activity field without an adapter, so no activity
            // can be picked and the start button keeps asking for one.
            if (activities != null) {
                activity = arrayOfNulls(activities.size)
                for (i in activities.indices) {
                    activity[i] = WorkerActivity(
                        activities[i].id,
                        activities[i].description,
                        activities[i].showAmount == 1
                    )
                }
                val activityAdapter = ArrayAdapter(
                    this@WorkerActivitiesActivity,
                    android.R.layout.simple_dropdown_item_1line, activity
                )
                atxtActivity!!.setAdapter(activityAdapter)
                atxtActivity!!.onItemClickListener =
                    OnItemClickListener { parent, view, pos, id ->
                        selectedActivity = parent.getItemAtPosition(pos) as WorkerActivity
                    }
            }
            // Roder
            val roderData = roderResponse.data
            // With no roder data the spinner stays empty, so a normal start cannot read a selected
            // roder.
            if (roderData != null) {
                roder = arrayOfNulls(roderData.size)
                for (i in roderData.indices) {
                    roder[i] = Roder(roderData[i].id, roderData[i].description)
                }
                val roderAdapter = ArrayAdapter(
                    this@WorkerActivitiesActivity,
                    android.R.layout.simple_dropdown_item_1line, roder
                )

                spRoder!!.adapter = roderAdapter
            }
        }
    }

    /**
     * Sends one activity request. On success it records the started state and closes the screen. A
     * map with audioUrl goes through sendVoiceMessage on the IO dispatcher, where a non-empty body
     * means success; other maps go through postActivityRequest, where a non-null result means
     * success.
     */
    private suspend fun configureActivity(values: HashMap<String, String>, aType: Int) {
        withContext(Dispatchers.Main) {
            // Requests carrying a voice message are sent as multipart uploads
            val succeeded = if (values.containsKey("audioUrl")) {
                withContext(Dispatchers.IO) { sendVoiceMessage(values) } != ""
            } else {
                RetrofitNetworkManager.performRequest(
                    TAG, Connectivity(this@WorkerActivitiesActivity), false
                ) {
                    postActivityRequest(values)
                } != null
            }
            if (!succeeded) {
                getDialog(getString(R.string.server_error_msg), false).show()
                return@withContext
            }
            // aType 0 stores "true" and 2 stores "false". 1 (a voice message only) leaves the flag
            // as it was, so the running activity stays running.
            if (aType != 1) {
                rtc.setString("isActivityStarted", (aType == 0).toString())
            }
            // finish runs only after success; a failure keeps the screen open for another try.
            finish()
        }
    }

    /**
     * Blocking multipart POST of every map entry. It returns the response body on HTTP 200, and ""
     * on a slow connection, another status or an I/O error. Because it does network I/O, it must
     * run off the main thread, as configureActivity does.
     */
    fun sendVoiceMessage(values: HashMap<String, String>): String {
        var responseFromServer = ""
        val connectivity = Connectivity(this)
        // A slow or missing connection skips the upload entirely and returns "".
        if (!connectivity.isConnectedAndFast()) {
            LogUtility.e(TAG, "sendVoiceMessage  >> Connectivity is slow ")
        } else {
            LogUtility.i(TAG, "sendVoiceMessage  >> Connectivity is good ")
            // 180 000 ms is three minutes, used for both the connect timeout and the socket read
            // timeout.
            val httpTimeOutInMillSecond = 180_000
            try {
                val params: HttpParams = BasicHttpParams()
                HttpConnectionParams.setConnectionTimeout(params, httpTimeOutInMillSecond) // Timeout Limit
                HttpConnectionParams.setSoTimeout(params, httpTimeOutInMillSecond)
                val httpClient: HttpClient = DefaultHttpClient(params)
                val localContext: HttpContext = BasicHttpContext()
                val httpPost = HttpPost("https://api.example/MobileApi/Activity/")

                val multipartEntity = MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE)
                try {
                    val entrySet = values.entries
                    val it = entrySet.iterator()
                    while (it.hasNext()) {
                        val (key, value) = it.next()
                        // The audioUrl entry adds the file under the part name "data". Like every
                        // other entry, it also adds its string value under its own key.
                        if (key == "audioUrl") {

                            val file = File(value)
                            if (!file.exists()) {
                                LogUtility.e(
                                    TAG,
                                    "sendVoiceMessage  >>  Voice Message does not exist in the device"
                                )
                            } else {
                                LogUtility.i(
                                    TAG,
                                    "sendVoiceMessage  >>  Voice Message exists, Voice Message Size : " + file.length()
                                )
                            }
                            val fileBody = FileBody(file)
                            multipartEntity.addPart("data", fileBody)
                        }
                        multipartEntity.addPart(key, StringBody(value))
                        LogUtility.d(TAG, "key : $key value:$value")
                    }

                    httpPost.entity = multipartEntity
                } catch (e: Exception) {
                    LogUtility.e(
                        TAG,
                        "sendVoiceMessage  >>  Can't upload the AttachmentFile. Invalid AttachmentFile path.",
                        e
                    )
                }
                try {
                    val response = httpClient.execute(httpPost, localContext)
                    val status = response.statusLine
                    // Only a 200 reply has its body read; any other status leaves the result "",
                    // which callers treat as failure.
                    if (status.statusCode == HttpStatus.SC_OK) {
                        val `in` = response.entity.content
                        // use closes the response stream even if reading fails.
                        responseFromServer = `in`.use { inputStreamToString(it).toString() }
                        LogUtility.i(TAG, "sendVoiceMessage  >> Server response: $responseFromServer")
                    }
                    else {
                        LogUtility.e(
                            TAG,
                            "sendVoiceMessage >> Server status code:$response"
                        )
                    }
                } finally {
                    // A new client is built for each call, and shutting down its connection
                    // manager releases that client's connections whether or not execute succeeded.
                    httpClient.connectionManager.shutdown()
                }
            } catch (e: FileNotFoundException) {
                LogUtility.e(
                    TAG,
                    "sendVoiceMessage  >>  Can't upload the AttachmentFile. Invalid AttachmentFile path.",
                    e
                )
            } catch (e: IOException) {
                LogUtility.e(TAG, e)
            }
        }
        return responseFromServer
    }

    /**
     * Joins the lines and drops their line breaks, so a body of "a\nb" becomes "ab". A read error
     * is logged, and the text read so far is returned.
     */
    private fun inputStreamToString(inputStream: InputStream): StringBuilder {
        val sb = StringBuilder()
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        var inline: String?
        try {
            while (bufferedReader.readLine().also { inline = it } != null) {
                sb.append(inline)
            }
        } catch (e: IOException) {
            LogUtility.e(TAG, e)
        }
        return sb
    }

    /**
     * Forwards the result to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied on this activity.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * The request code picks which recorder launch to resume after the grant.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        when (requestCode) {
            RECORD_AUDIO_PERMISSION_FOR_VOICE_REQUEST_CODE -> {
                LogUtility.i(TAG, "Record audio permission granted")
                goToVoiceMessage()
            }
            RECORD_AUDIO_PERMISSION_FOR_VOICE_AND_STOP_ACTIVITY_REQUEST_CODE -> {
                LogUtility.i(TAG, "Record audio permission granted")
                goToVoiceMessageAndStop()
            }
        }
    }

    /**
     * The extra marks the recording as part of stopping; onActivityResult checks the same flag on
     * the returned data.
     */
    private fun goToVoiceMessageAndStop() {
        val intent = Intent(this, VoiceMessageActivity::class.java)
        intent.putExtra("fromStopActivity", true)
        startActivityForResult(intent, VOICE_MESSAGE_REQ_CODE)
    }

    /**
     * Both launches share VOICE_MESSAGE_REQ_CODE, so onActivityResult tells them apart only by the
     * fromStopActivity extra.
     */
    private fun goToVoiceMessage() {
        val intent = Intent(this, VoiceMessageActivity::class.java)
        startActivityForResult(intent, VOICE_MESSAGE_REQ_CODE)
    }

    /**
     * When the audio permission is denied, the user is sent to the app settings screen with the
     * same rationale text.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        if (EasyPermissions.somePermissionDenied(
                this,
                *perms.toTypedArray()
            ) || EasyPermissions.somePermissionPermanentlyDenied(this, perms)
        ) {
            AppSettingsDialog.Builder(this)
                .setRationale(getString(R.string.record_audio_permission_rationale))
                .build()
                .show()
        }
    }

    /**
     * Item for the activity dropdown. toString gives the row text used for display and typed
     * filtering; for example, id 7 with "Sweep" shows "7 Sweep".
     */
    class WorkerActivity(val id: Int, val description: String, val isShowAmount: Boolean) {
        override fun toString(): String {
            return "$id $description"
        }
    }

    /**
     * Spinner item whose row text is only its description; the id is what startWorkerActivity
     * sends as ActivityRoderId.
     */
    class Roder(val id: Int, private val description: String) {
        override fun toString(): String {
            return description
        }
    }

    companion object {
        private const val TAG = "WorkerActivitiesActivity"
        /**
         * The two permission request codes tell onPermissionsGranted which recorder launch to
         * continue.
         */
        private const val RECORD_AUDIO_PERMISSION_FOR_VOICE_AND_STOP_ACTIVITY_REQUEST_CODE = 0x3
        private const val RECORD_AUDIO_PERMISSION_FOR_VOICE_REQUEST_CODE = 0x2
        /**
         * Result code for both recorder launches, checked in onActivityResult.
         */
        private const val VOICE_MESSAGE_REQ_CODE = 0x1
    }
}

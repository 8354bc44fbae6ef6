/*
 * Shows start, pause, resume and stop buttons that control a work-day GPS trail for one
 * registration. Attributes read from the database set the GPS parameters and decide whether
 * pausing is allowed and whether the day runs without a paver. Starting the day copies those
 * parameters into RunTimeConfig, marks the inspection as running and launches GpsTrailService. Run
 * state is kept in RunTimeConfig keys rather than in this object, so configureReadOnlyView can
 * rebuild the buttons when a form is reopened, or stop this registration's trail once the form
 * turns read-only. Every button handler first asks the hosting activity to validate all fields,
 * then stores a state string as the field value and asks the activity to save.
 */
package no.qualebex.collectorpro.ui.datafields.fields

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldAttributeDao
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.utilities.StatusUtility
import no.qualebex.collectorpro.domain.workday.GpsTrailService
import no.qualebex.collectorpro.domain.workday.WorkDayTracking
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.registration.RegistrationActivity
import no.qualebex.collectorpro.ui.workorder.WorkOrderActivity

class WorkDayButtons(
    ctx: Context,
    fieldSettings: FieldSettings,
    private val registrationId: String,
    ignoreAttributes: IntArray?,
    private val statusUploader: StatusUploader,
    workOrderUploader:WorkOrderUploader
) : Field(ctx, fieldSettings) {

    /**
     * Shared key-value store for run state: GpsTrailService and later instances of this field read
     * the same keys that this field writes.
     */
    private val runTimeConfig: RunTimeConfig = RunTimeConfig(getContext(), RunTimeConfig.CONFIG_TYPE_RUNTIME)
    private val workDayTracking: WorkDayTracking = WorkDayTracking(context, workOrderUploader)
    /**
     * Both flags start at their defaults and only change through attribute keys 55 and 50 in
     * configureDataFieldBasedOnAttributes.
     */
    private var isAllowPause = true
    private var isWithNoPaver = false

    /**
     * The GPS defaults below are declared above the init block, so they are set before init loads
     * attributes that may overwrite them; startTrail copies them into RunTimeConfig.
     */
    private var gpsInterval = 20

    private var smartGpsAcceleration = 10

    private var smartGpsDistance = 10

    private var smartGpsBearing = 30

    private var smartGpsIsEnabled = false

    private val textBoxLabel: TextView

    private val startButton: Button

    private val pauseButton: Button

    private val resumeButton: Button

    private val stopButton: Button

    /**
     * Public so callers can block starting; greys the button and dims the label as well as
     * disabling the click.
     */
    fun disableStart() {
        startButton.isEnabled = false
        startButton.setBackgroundResource(R.drawable.shape_rounded_corner_button_grey)
        textBoxLabel.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.field_disabled
            )
        )
    }

    private fun enableStart() {
        startButton.isEnabled = true
        startButton.setBackgroundResource(R.drawable.shape_rounded_corner_button_yellow)
        textBoxLabel.setTextColor(ContextCompat.getColor(context, android.R.color.white))
    }

    /**
     * The lambda passed to tryStartDay starts the trail, swaps the buttons and sets the day-start
     * status. The value change and save below run straight after the tryStartDay call and do not
     * wait for the lambda.
     */
    private fun onStartClicked() {
        if (validateData()) {
            workDayTracking.tryStartDay(
                registrationId,
                isWithNoPaver
            ) {
                startTrail()
                onStartClickedUiChange()
                changeStatus()
            }
            changeValue(STATE_STARTED)
            saveData()
        } else {
            // If validation fails, the start button is left clickable so the user can retry after
            // correcting fields.
            startButton.isEnabled = true
        }
    }

    private fun onStartClickedUiChange() {
        startButton.isEnabled = false
        startButton.visibility = View.GONE
        // When pausing is disallowed, the pause button stays hidden and only stop is offered.
        if (isAllowPause) {
            pauseButton.visibility = View.VISIBLE
        }
        stopButton.visibility = View.VISIBLE
    }

    /**
     * A status is set only when the bundle holds non-zero DayStartStatus and funcNameId. A missing
     * bundle, or either key absent (it defaults to 0), only shows a toast.
     */
    private fun changeStatus() {
        val bundle = fieldSettings.bundle
        if (bundle != null) {
            val statusId = bundle.getInt("DayStartStatus", 0)
            val functionId = bundle.getInt("funcNameId", 0)
            if (statusId != 0 && functionId != 0) {
                setStatus(functionId, statusId)
            } else {
                Toast.makeText(context, "Day status error, can not change status.", Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(context, "Day status error, can not change status.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Pausing swaps pause for resume and sets isInspectionPaused, which configureReadOnlyView
     * reads to restore the resume button later.
     */
    private fun onPauseClicked() {
        if (validateData()) {
            resumeButton.isEnabled = true
            if (isAllowPause) {
                pauseButton.isEnabled = false
                pauseButton.visibility = View.GONE
            }
            resumeButton.visibility = View.VISIBLE
            pauseTrail()
            changeValue(STATE_PAUSED)
            saveData()
        }
    }

    private fun onResumeClicked() {
        if (validateData()) {
            resumeButton.isEnabled = false
            if (isAllowPause) {
                pauseButton.isEnabled = true
                pauseButton.visibility = View.VISIBLE
            }
            resumeButton.visibility = View.GONE
            resumeTrail()
            changeValue(STATE_RESUMED)
            saveData()
        }
    }

    /**
     * Stopping needs confirmation through a dialog; the read-only path in configureReadOnlyView
     * calls stopWorkDayIfValid directly and skips the dialog.
     */
    private fun confirmStopWorkDay() {
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.stop_work_day_message))
            .setPositiveButton(R.string.yes) { dialog: DialogInterface, _: Int ->
                stopWorkDayIfValid()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.no) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            .show()
    }

    /**
     * Greys out every control before stopping the trail, then sets the day-end status under the
     * same non-zero rule as changeStatus, with DayEndStatus as the key.
     */
    private fun stopWorkDayIfValid() {
        if (validateData()) {
            if (isAllowPause) {
                pauseButton.isEnabled = false
                pauseButton.setBackgroundResource(R.drawable.shape_rounded_corner_button_grey)
            }
            resumeButton.isEnabled = false
            resumeButton.setBackgroundResource(R.drawable.shape_rounded_corner_button_grey)
            stopButton.isEnabled = false
            stopButton.setBackgroundResource(R.drawable.shape_rounded_corner_button_grey)
            stopTrail()

            val bundle = fieldSettings.bundle
            val statusId = bundle?.getInt("DayEndStatus", 0) ?: 0
            val functionId = bundle?.getInt("funcNameId", 0) ?: 0
            if (statusId != 0 && functionId != 0) {
                setStatus(functionId, statusId)
            } else {
                Toast.makeText(context, "Day status error, can not change status.", Toast.LENGTH_LONG).show()
            }
            changeValue(STATE_STOPPED)
            saveData()
        } else {
            // Validation failure keeps the day running and leaves pause, resume and stop
            // clickable.
            if (isAllowPause) {
                pauseButton.isEnabled = true
            }
            resumeButton.isEnabled = true
            stopButton.isEnabled = true
        }
    }

    /**
     * All GPS settings and running-inspection keys are written before startService. resumeTrail
     * clears any paused flag left from an earlier trail, so a new day never starts paused.
     */
    private fun startTrail() {
        runTimeConfig.setInt("GPSInterval", gpsInterval)
        runTimeConfig.setInt(
            "SmartGpsMaxAcceleration",
            smartGpsAcceleration
        )
        runTimeConfig.setInt(
            "SmartGPSMaxDistance",
            smartGpsDistance
        )
        runTimeConfig.setInt(
            "SmartGPSMaxBearing",
            smartGpsBearing
        )
        runTimeConfig.setBoolean(
            "SmartGPSIsEnabled",
            smartGpsIsEnabled
        )
        resumeTrail()

        // Registration running
        runTimeConfig.setBoolean("isInspectionRunning", true)
        // Storing this registration's id is what isThisWOTrail compares against to decide which
        // form owns the running trail.
        runTimeConfig.setString("RunningInspectionGuid", registrationId)
        runTimeConfig.setInt("RunningInspectionFormId", fieldSettings.formId)
        runTimeConfig.setInt(
            "RunningInspectionFunctionId",
            fieldSettings.funcNameId
        )
        runTimeConfig.setString(
            "RunningInspectionTitle",
            fieldSettings.functionName
        )
        runTimeConfig.setLong(
            "RunningInspectionIndex",
            fieldSettings.index
        )
        LogUtility.i(TAG, "startTrail() >> fieldSettings index: " + fieldSettings.index)
        runTimeConfig.setInt("RunningInspectionDatafieldId", fieldSettings.id)
        val i = Intent(context, GpsTrailService::class.java)
        context.startService(i)
    }

    private fun pauseTrail() {
        runTimeConfig.setBoolean("isInspectionPaused", true)
    }

    private fun resumeTrail() {
        runTimeConfig.setBoolean("isInspectionPaused", false)
    }

    /**
     * Ends the day in WorkDayTracking, clears the running flag and stops the service. It then
     * clears the paused flag, so a later configureReadOnlyView does not show resume.
     */
    private fun stopTrail() {
        workDayTracking.endDay(registrationId)
        runTimeConfig.setBoolean("isInspectionRunning", false)
        GpsTrailService.stopGpsTrail(context)
        resumeTrail()
    }

    private val isTrailRunning: Boolean
        get() = runTimeConfig.getBoolean("isInspectionRunning", false)

    /**
     * An empty stored id never matches a registrationId that is not itself empty, so with no
     * running trail this is false.
     */
    private val isThisWOTrail: Boolean
        get() = runTimeConfig.getString("RunningInspectionGuid", "") == registrationId

    private fun setStatus(functionId: Int, statusId: Int) {
        StatusUtility.setStatus(
            context,
            registrationId,
            statusId,
            null,
            functionId,
            true,
            false,
            statusUploader,
            TAG
        )
    }

    override fun getValueForField(): String = value

    override fun getPreview(): String {
        return value
    }

    /**
     * This field always reports itself valid; validation of the form is done through validateData.
     */
    override fun validate() {
        isValid = true
    }

    override fun setValueForField(value: String) {
        this.value = value
    }

    fun enableOrDisableStartButtonBasedOnReadOnly() {
        configureReadOnlyView()
    }

    /**
     * In read-only mode, start is disabled, and a trail owned by this registration is stopped
     * without confirmation. Otherwise start is enabled. If this registration owns the running
     * trail, the started or paused button layout is rebuilt. If another registration owns it,
     * start is disabled, so only one trail runs at a time.
     */
    override fun configureReadOnlyView() {
        if (isReadOnly) {
            disableStart()
            if (isTrailRunning && isThisWOTrail) {
                stopWorkDayIfValid()
            }
        } else {
            enableStart()
            if (isTrailRunning) {
                if (isThisWOTrail) {
                    startButton.visibility = View.GONE
                    if (isAllowPause) {
                        pauseButton.visibility = View.VISIBLE
                    }
                    stopButton.visibility = View.VISIBLE
                    if (runTimeConfig.getBoolean("isInspectionPaused", false)) {
                        if (isAllowPause) {
                            pauseButton.visibility = View.GONE
                        }
                        resumeButton.visibility = View.VISIBLE
                    }
                } else {
                    disableStart()
                }
            }
        }
    }

    /**
     * Intentionally a no-op: a new registration id does not reset this field.
     */
    override fun reSet(newRegId: String) {}

    /**
     * Stores the state string as the field value, then notifies listeners of the change.
     */
    private fun changeValue(value: String) {
        setValueForField(value)
        notifyValueChange(value)
    }

    // Function type 0 is a registration, 3 is a work order
    private fun validateData(): Boolean {
        // The cast throws if the context is not the activity that matches the function type. Any
        // other function type returns false, so no button action goes ahead.
        return when (fieldSettings.functionType) {
            0 -> (context as RegistrationActivity).isEveryFieldValid()
            3 -> (context as WorkOrderActivity).isEveryFieldValid()
            else -> false
        }
    }

    private fun saveData() {
        // Function types other than 0 and 3 save nothing.
        when (fieldSettings.functionType) {
            0 -> (context as RegistrationActivity).validateAndSave(1)
            3 -> (context as WorkOrderActivity).validateAndSave(false)
        }
    }

    override fun configureDataFieldBasedOnAttributes(
        ignoreAttributes: IntArray?,
        fieldSettings: FieldSettings,
        tag: String
    ) {
        super.configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, tag)
        val manager = DataFieldAttributeDao
        val databaseHelper = DatabaseHelper.getInstance(context)
        // The cursor is assumed non-null; a null result throws here.
        val cursor = manager.getAttributes(
            ignoreAttributes,
            fieldId,
            databaseHelper.myWritableDatabase,
            TAG
        )!!
        if (cursor.moveToFirst()) {
            do {
                val attributeKey = cursor.getInt(cursor.getColumnIndexOrThrow("DataFieldAttributeKey"))
                when (attributeKey) {
                    // GPS interval
                    4 -> {
                        // For keys 4 and 60-62, an empty or null value keeps the default. For
                        // example, an empty key 4 leaves gpsInterval at 20.
                        if (!getValueColumnValueAsString(cursor).isNullOrEmpty()) gpsInterval = getValueColumnValueAsInt(cursor)
                    }
                    // Smart GPS max acceleration
                    60 -> {
                        if (!getValueColumnValueAsString(cursor).isNullOrEmpty()) smartGpsAcceleration = getValueColumnValueAsInt(cursor)
                    }
                    // Smart GPS max distance
                    61 -> {
                        if (!getValueColumnValueAsString(cursor).isNullOrEmpty()) smartGpsDistance = getValueColumnValueAsInt(cursor)
                    }
                    // Smart GPS max bearing
                    62 -> {
                        if (!getValueColumnValueAsString(cursor).isNullOrEmpty()) smartGpsBearing = getValueColumnValueAsInt(cursor)
                    }
                    // Smart GPS enabled
                    63 -> {
                        // Key 63 is applied even when empty, so smartGpsIsEnabled is true only
                        // when the value reads exactly 1.
                        smartGpsIsEnabled = getValueColumnValueAsInt(cursor) == 1
                    }
                    // A value of 1 disables pausing
                    55 -> {
                        // Keys 55 and 50 only flip their flag one way, so a later row with value 0
                        // does not undo an earlier 1.
                        if (getValueColumnValueAsInt(cursor) == 1) {
                            isAllowPause = false
                        }
                    }
                    // Work day without paver
                    50 -> {
                        if (getValueColumnValueAsInt(cursor) == 1) {
                            isWithNoPaver = true
                        }
                    }
                    else -> {}
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    companion object {
        private const val TAG = "WorkDayButtons"
        /**
         * State strings stored as the field value and sent to listeners by changeValue.
         */
        var STATE_STARTED = "started"
        var STATE_PAUSED = "paused"
        var STATE_RESUMED = "resumed"
        var STATE_STOPPED = "stopped"
    }

    init {
        setFieldId(fieldSettings.id)
        setDfTypeId(32)
        val view = View.inflate(context, R.layout.datafield_workday_buttons, null) as LinearLayout
        textBoxLabel = view.findViewById(R.id.df_title)
        textBoxLabel.text = fieldSettings.title
        hasReadOnly = true
        // Attributes must be loaded before the pause button is wired, because isAllowPause decides
        // whether it gets a listener or is hidden.
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, "WorkDayButtons")
        startButton = view.findViewById(R.id.workday_start)
        startButton.setOnClickListener { onStartClicked() }
        pauseButton = view.findViewById(R.id.workday_pause)
        if (isAllowPause) {
            pauseButton.setOnClickListener { onPauseClicked() }
        } else {
            pauseButton.visibility = View.GONE
        }
        resumeButton = view.findViewById(R.id.workday_resume)
        resumeButton.setOnClickListener { onResumeClicked() }
        stopButton = view.findViewById(R.id.workday_stop)
        stopButton.setOnClickListener { confirmStopWorkDay() }
        setView(view)
        // Runs last because it touches every button; this restores the layout of a trail that is
        // already running when the form opens.
        configureReadOnlyView()
    }
}

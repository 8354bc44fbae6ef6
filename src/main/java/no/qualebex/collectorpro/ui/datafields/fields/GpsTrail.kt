/*
 * Provides a form data field whose single button starts or stops GpsTrailService and records the
 * running trail in the shared runtime config. The constructor loads this field's attributes from
 * the database into the interval and smart-GPS settings. startTrail later copies those settings
 * into RunTimeConfig, together with the registration and form identifiers, before launching the
 * service. Whether a trail is running is kept only in the runtime flag isInspectionRunning, so
 * every GpsTrail instance sees the same state and derives its button label from it. The field
 * holds no value of its own and validate always marks it valid.
 */
package no.qualebex.collectorpro.ui.datafields.fields

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldAttributeDao
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.workday.GpsTrailService
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings

/**
 * registrationId is stored as the running trail's guid by startTrail and compared against it in
 * isThisWOTrail.
 */
class GpsTrail(
    ctx: Context,
    fieldSettings: FieldSettings,
    private val registrationId: String?,
    ignoreAttributes: IntArray?,
) : Field(ctx, fieldSettings) {

    /**
     * Elapsed-realtime time of the last accepted start/stop tap. It stays 0 until the first tap,
     * and ignored taps do not update it, so the 1000 ms window counts from the last tap that
     * acted.
     */
    private var lastStartStopClickedTime: Long = 0

    /**
     * These defaults hold unless an attribute row overrides them in
     * configureDataFieldBasedOnAttributes; startTrail copies the final values into the runtime
     * config.
     */
    private var smartGpsIsEnabled = false
    private var gpsInterval = 20
    private var smartGpsAcceleration = 10
    private var smartGpsDistance = 10
    private var smartGpsBearing = 30

    private val gpsLabel: TextView
    private val startStopBtn: Button
    /**
     * This runtime config holds the running flag and trail settings that every GpsTrail instance
     * reads and writes.
     */
    private val rtc: RunTimeConfig = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME)
    private val layout = View.inflate(context, R.layout.datafield_gps_trail, null) as LinearLayout

    init {
        fieldId = fieldSettings.id
        dfTypeId = 10

        gpsLabel = layout.findViewById(R.id.df_title)
        gpsLabel.text = fieldSettings.title

        startStopBtn = layout.findViewById(R.id.gps_start_stop)
        startStopBtn.setOnClickListener {
            if (isStartStopButtonDoubleClicked())
                return@setOnClickListener

            // The timestamp is taken before acting, so a second tap within a second is dropped
            // even if the first tap's start or stop is still in progress.
            lastStartStopClickedTime = SystemClock.elapsedRealtime()
            // The choice depends only on the shared flag, so a tap here also stops a trail that a
            // different registration started.
            if (isTrailRunningRuntimeConfig()) {
                LogUtility.i(TAG, "Stop trail clicked.")
                stopTrail()
                startStopBtn.setText(R.string.start)
            } else {
                LogUtility.i(TAG, "Start trail clicked.")
                startTrail()
                startStopBtn.setText(R.string.stop)
            }
        }
        // The initial label has three cases: running with a matching guid shows stop, running for
        // another registration shows stop_previous_trail, and not running leaves the layout's own
        // label.
        if (isTrailRunningRuntimeConfig()) {
            if (isThisWOTrail()) {
                startStopBtn.setText(R.string.stop)
            } else {
                startStopBtn.setText(R.string.stop_previous_trail)
            }
        }
        // Attributes load after the availability flags are set and before configureReadOnlyView,
        // which reads isReadOnly.
        setAvailableDataFieldAttributes()
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)
        configureReadOnlyView()
        view = layout
    }

    private fun isTrailRunningRuntimeConfig(): Boolean {
        return rtc.getBoolean("isInspectionRunning", false)
    }

    /**
     * Example: the last accepted tap was at 5000 ms. A tap at 5600 gives 600, which is under 1000,
     * so it returns true and is ignored. A tap at 6200 gives 1200, which is accepted.
     */
    private fun isStartStopButtonDoubleClicked(): Boolean {
        return (SystemClock.elapsedRealtime() - lastStartStopClickedTime
                < MINIMUM_TIME_BETWEEN_START_STOP_TAPPED_IN_MILLISECONDS)
    }

    private fun setAvailableDataFieldAttributes() {
        hasDataPreview = true
        hasRememberLastValue = true
        hasReadOnly = true
    }

    /**
     * The trail lives in the runtime config and the service, so the form value is always empty.
     */
    override fun getValueForField(): String {
        return ""
    }

    override fun setValueForField(value: String) {
        /* no-op */
    }

    override fun reSet(newRegId: String) {
        /* no-op */
    }

    override fun validate() {
        isValid = true
    }

    override fun configureDataFieldBasedOnAttributes(
        ignoreAttributes: IntArray?,
        fieldSettings: FieldSettings,
        tag: String
    ) {
        super.configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)
        // This reads the attribute rows for fieldId, skipping those in ignoreAttributes. Each
        // recognised key overwrites one setting; unknown keys are skipped.
        val cursor = DataFieldAttributeDao.getAttributes(
            ignoreAttributes,
            fieldId, DatabaseHelper.getInstance(context).myWritableDatabase, TAG
        )!!

        if (cursor.moveToFirst()) {
            do {
                when (cursor.getInt(cursor.getColumnIndexOrThrow("DataFieldAttributeKey"))) {
                    // Keys 60, 61, 62 and 4 change their setting only for a non-empty value. For
                    // example, key 4 with "30" sets gpsInterval to 30, while an empty value keeps
                    // 20.
                    60 -> if (getValueColumnValueAsString(cursor)?.isNotEmpty() == true) {
                        smartGpsAcceleration = getValueColumnValueAsInt(cursor)
                    }
                    61 -> if (getValueColumnValueAsString(cursor)?.isNotEmpty() == true) {
                        smartGpsDistance = getValueColumnValueAsInt(cursor)
                    }
                    62 -> if (getValueColumnValueAsString(cursor)?.isNotEmpty() == true) {
                        smartGpsBearing = getValueColumnValueAsInt(cursor)
                    }
                    63 -> {
                        // Key 63 has no emptiness check: any value other than 1 turns smart GPS
                        // off.
                        val isEnabled = getValueColumnValueAsInt(cursor) == 1
                        smartGpsIsEnabled = isEnabled
                    }
                    4 -> if (getValueColumnValueAsString(cursor)?.isNotEmpty() == true) {
                        gpsInterval = getValueColumnValueAsInt(cursor)
                    }
                }
            } while (cursor.moveToNext())
        }
        // The cursor is closed after the loop, including when it had no rows.
        cursor.close()
    }

    /**
     * All settings and identifiers are written before startService, so they are already stored
     * when the service is launched.
     */
    fun startTrail() {
        rtc.setInt("GPSInterval", gpsInterval)
        rtc.setInt("SmartGpsMaxAcceleration", smartGpsAcceleration)
        rtc.setInt("SmartGPSMaxDistance", smartGpsDistance)
        rtc.setInt("SmartGPSMaxBearing", smartGpsBearing)
        rtc.setBoolean("SmartGPSIsEnabled", smartGpsIsEnabled)
        rtc.setBoolean("isInspectionRunning", true)
        rtc.setString("RunningInspectionGuid", registrationId)
        rtc.setInt("RunningInspectionFormId", fieldSettings.formId)
        rtc.setInt("RunningInspectionFunctionId", fieldSettings.funcNameId)
        rtc.setString("RunningInspectionTitle", fieldSettings.functionName)
        rtc.setLong("RunningInspectionIndex", fieldSettings.index)
        LogUtility.i(TAG,"startTrail() >> fieldSettings index: "+fieldSettings.index)
        rtc.setInt("RunningInspectionDatafieldId", fieldSettings.id)
        val gpsIntent = Intent(context, GpsTrailService::class.java)
        context.startService(gpsIntent)
    }

    fun stopTrail() {
        // The flag is cleared before the service is told to stop, so labels and later taps read
        // "not running" straight away.
        rtc.setBoolean("isInspectionRunning", false)
        GpsTrailService.stopGpsTrail(context)
    }

    private fun isThisWOTrail(): Boolean {
        // An absent guid reads as the empty string; the result is true only when it equals
        // registrationId.
        val regGuid = rtc.getString("RunningInspectionGuid", "")
        return regGuid == registrationId
    }

    override fun finalizeBackground() {
        /* no-op */
    }

    /**
     * This hides the whole field layout, not just the button.
     */
    fun hideUi() {
        layout.visibility = View.GONE
    }

    /**
     * Greys out the title and button and blocks taps; enableField restores white text and the
     * yellow button.
     */
    fun disableField() {
        startStopBtn.isEnabled = false
        gpsLabel.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
        startStopBtn.setBackgroundResource(R.drawable.shape_rounded_corner_button_grey)
    }

    private fun enableField() {
        startStopBtn.isEnabled = true
        gpsLabel.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        startStopBtn.setBackgroundResource(R.drawable.shape_rounded_corner_button_yellow)
    }

    fun enableOrDisableFieldBasedOnReadOnly() {
        configureReadOnlyView()
    }

    override fun configureReadOnlyView() {
        if (isReadOnly) {
            disableField()
        } else {
            enableField()
        }
    }

    companion object {
        private const val TAG = "GpsTrail"
        private const val MINIMUM_TIME_BETWEEN_START_STOP_TAPPED_IN_MILLISECONDS = 1000
    }
}

/*
 * Builds a trip data field with From and To buttons, each opening a
 * DateTimeSelectorDialogFragment. Each button passes the field id, type 30, the display format and
 * which end is being picked. The value lives in one JSONObject whose TripStart and TripEnd entries
 * are written by setFromValue and setToValue. These setters also relabel the buttons in the chosen
 * format and keep the To button disabled until a start is set. getValueForField returns the whole
 * JSON text, and setValueForField replaces the object and replays both setters.
 */
package no.qualebex.collectorpro.ui.datafields.fields

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.utilities.TimeUtility
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.dialogs.DateTimeSelectorDialogFragment

import org.json.JSONException
import org.json.JSONObject
import no.qualebex.collectorpro.Config

class Trip(context: Context, fieldSettings: FieldSettings, ignoreAttributes: IntArray?) :
    Field(context, fieldSettings) {
    private var valueObject: JSONObject? = null
    private val fromDateTimeButton: Button
    private val toDateTimeButton: Button
    private val dateTimeLabel: TextView
    /**
     * Does nothing, so the value, the buttons and isValid stay as they were, and even
     * non-retainable trips keep their times.
     */
    override fun reSet(newRegId: String) {

    }

    override fun getPreview(): String =
        when (dateTimeFormatType) {
            // Format type 1 shows dates, 2 shows times, and anything else shows date and time
            // without seconds, using the same formats as setUiValue. The From and To labels come
            // from string resources.
            1 -> fieldSettings.title + " : " + context.getString(R.string.from) + ":" + // Date only
                    TimeUtility.isoToDateConvertor(fromValue, Config.DATE_FORMAT) + " " + context.getString(R.string.to) + ":" +
                    TimeUtility.isoToDateConvertor(toValue, Config.DATE_FORMAT)
            2 -> fieldSettings.title + " : " + context.getString(R.string.from) + ":" + // Time only
                    TimeUtility.isoToDateConvertor(fromValue, Config.TIME_FORMAT) + " " + context.getString(R.string.to) + ":" +
                    TimeUtility.isoToDateConvertor(toValue, Config.TIME_FORMAT)
            else -> fieldSettings.title + " : " + context.getString(R.string.from) + ":" +
                    TimeUtility.isoToDateConvertor(fromValue, Config.DATETIME_FORMAT_WITHOUT_SEC) + " " + context.getString(R.string.to) + ":" +
                    TimeUtility.isoToDateConvertor(toValue, Config.DATETIME_FORMAT_WITHOUT_SEC)
        }

    private val fromValue: String
        get() {
            // optString yields an empty string for a missing key and the text null for a JSON
            // null, so both read as empty here.
            var from = valueObject!!.optString("TripStart")
            if (from == "null") {
                from = ""
            }
            return from
        }
    private val toValue: String
        get() {
            var to = valueObject!!.optString("TripEnd")
            if (to == "null") {
                to = ""
            }
            return to
        }

    /**
     * Serializes every key of valueObject, not just the two times.
     */
    override fun getValueForField(): String = valueObject.toString()

    private fun setAvailableDataFieldAttributes() {
        setHasIsReq(true)
        setHasRetain(true)
        setHasDataPreview(true)
        setHasDatetimeFormat(true)
        setHasRememberLastValue(true)
        setHasReadOnly(true)
    }

    override fun validate() {
        isValid = if (isMandatoryAndVisible) {
            // Only the start time is required, so a trip with no end still passes.
            fromValue != ""
        } else {
            true
        }
    }

    override fun setValueForField(value: String) {
        try {
            // A string that is not a JSON object throws and is logged, and the old object and
            // buttons stay unchanged.
            valueObject = JSONObject(value)
            // Order matters: an empty start makes setFromValue clear TripEnd, so toValue is then
            // read as empty and the parsed end is dropped.
            this.setFromValue(fromValue)
            this.setToValue(toValue)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun setFromValue(fromValue: String) {
        try {
            valueObject!!.put("TripStart", fromValue)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // An empty start resets the label, clears the end and disables To, so an end cannot stay
        // set without a start.
        if (0 == fromValue.length) {
            fromDateTimeButton.setText(R.string.from)
            this.setToValue("") // Disable To button
            this.disableTransparentButton(toDateTimeButton)
        } else { // Change the from button text
            // A read-only field keeps To disabled even after a start is set.
            setUiValue(fromDateTimeButton, fromValue)
            // Enable to button
            if (!isReadOnly) this.enableTransparentButton(toDateTimeButton)
        }
    }

    fun setToValue(toValue: String) {
        try {
            valueObject!!.put("TripEnd", toValue)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        if (0 == toValue.length) {
            toDateTimeButton.setText(R.string.to)
        } else { // Change the to button text
            setUiValue(toDateTimeButton, toValue)
        }
    }

    private fun setUiValue(button: Button, value: String) {
        // Example: with format type 1 the button shows only the date part of the ISO value,
        // formatted with Config.DATE_FORMAT.
        when (dateTimeFormatType) {
            1 -> button.text = TimeUtility.isoToDateConvertor(value, Config.DATE_FORMAT) // Date only
            2 -> button.text = TimeUtility.isoToDateConvertor(value, Config.TIME_FORMAT) // Time only
            else -> button.text = TimeUtility.isoToDateConvertor(value, Config.DATETIME_FORMAT_WITHOUT_SEC)
        }
    }

    override fun setMandatoryForField(mandatory: Boolean) {
        super.setMandatoryForField(mandatory) // Update mandatory value
        val view = super.getView()
        // df_title1 is the label holding the title; df_title2 is hidden in the constructor.
        setRequiredTitle(view.findViewById(R.id.df_title1), mandatory)
    }

    override fun configureReadOnlyView() {
        if (isReadOnly) {
            disableTransparentButton(fromDateTimeButton)
            disableTransparentButton(toDateTimeButton)
            dateTimeLabel.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
        } else {
            enableTransparentButton(fromDateTimeButton)
            // Mirrors setFromValue: To is enabled only once a start exists.
            if (fromValue.isEmpty()) {
                disableTransparentButton(toDateTimeButton)
            } else {
                enableTransparentButton(toDateTimeButton)
            }
            dateTimeLabel.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        }
    }

    companion object {
        private const val TAG = "Trip"
        /**
         * Sent as ARGUMENT_SELECTION_TYPE so the dialog knows which end of the trip is being
         * picked.
         */
        private const val SELECTION_FROM = 1
        private const val SELECTION_TO = 2
    }

    init {
        setFieldId(fieldSettings.id)
        // The same 30 is sent as ARGUMENT_TYPE by both buttons.
        setDfTypeId(30)
        try {
            // Starts with empty times plus the other trip keys. This class only ever writes
            // TripStart and TripEnd, so the rest travel unchanged in getValueForField. The object
            // must exist before the click listeners and configureReadOnlyView read fromValue.
            valueObject = JSONObject(
                "{\"CreatedFrom\":\"TripField\"," +
                        "\"TripStartText\":\"\",\"TripEndText\":\"\"" +
                        ",\"PositionData\":[],\"FormIndex\":0" +
                        ",\"Distance\":0.0,\"DistanceText\":\"\"" +
                        ",\"TripStart\":\"\",\"TripEnd\":\"\"}"
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val v = View.inflate(
            context,
            R.layout.datafield_double_buttons, null
        ) as LinearLayout
        dateTimeLabel = (v.findViewById(R.id.df_title1) as TextView)
        dateTimeLabel.text = fieldSettings.title
        (v.findViewById<TextView>(R.id.df_title2)).visibility = View.GONE
        fromDateTimeButton = v.findViewById(R.id.df_button1)
        fromDateTimeButton.setText(R.string.from)
        // The From button takes the field id itself, and the To button gets an offset id so the
        // two do not share one.
        fromDateTimeButton.id = fieldSettings.id
        fromDateTimeButton.setOnClickListener {
            clearFocusOnEditText(context)
            // Marked as user-changed on the click itself, before the dialog returns any value.
            userChangedData = true
            val newFragment = DateTimeSelectorDialogFragment()
            val arguments = Bundle()
            arguments.putInt(
                "ARGUMENT_DATA_FIELD_ID",
                fieldId
            )
            arguments.putInt(
                "ARGUMENT_TYPE",
                30
            )
            arguments.putInt(
                "ARGUMENT_FORMAT_TYPE",
                dateTimeFormatType
            )
            arguments.putInt(
                "ARGUMENT_SELECTION_TYPE",
                SELECTION_FROM
            )
            arguments.putString("ARGUMENT_VALUE", fromValue)
            newFragment.arguments = arguments
            // The cast requires the context to be an AppCompatActivity, otherwise it throws
            // ClassCastException.
            newFragment.show(
                (this.context as AppCompatActivity).supportFragmentManager,
                "DateTime Selector Dialog Fragment"
            )
        }
        toDateTimeButton = v.findViewById(R.id.df_button2)
        toDateTimeButton.setText(R.string.to)
        toDateTimeButton.id = getFakeId()
        toDateTimeButton.setOnClickListener {
            clearFocusOnEditText(context)
            userChangedData = true
            val newFragment = DateTimeSelectorDialogFragment()
            val arguments = Bundle()
            arguments.putInt(
                "ARGUMENT_DATA_FIELD_ID",
                fieldId
            )
            arguments.putInt(
                "ARGUMENT_TYPE",
                30
            )
            arguments.putInt(
                "ARGUMENT_FORMAT_TYPE",
                dateTimeFormatType
            )
            arguments.putInt(
                "ARGUMENT_SELECTION_TYPE",
                SELECTION_TO
            )
            arguments.putString("ARGUMENT_VALUE", toValue)
            newFragment.arguments = arguments
            newFragment.show(
                (this.context as AppCompatActivity).supportFragmentManager,
                "DateTime Selector Dialog Fragment"
            )
        }

        // Attach the custom view to framework drawn view
        setView(v)

        // Set available Data Field Attributes for this type of Data Field
        setAvailableDataFieldAttributes()

        // Apply the attributes stored for this Data Field
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)
        // Runs after the attributes are applied so isReadOnly reflects them. With the empty start
        // set above, it leaves To disabled.
        configureReadOnlyView()

        setMandatoryForField(isMandatory)
    }

    // Id for the To button, offset from the field id
    private fun getFakeId(): Int {
        // Example: field id 42 gives 2000000042. Ids above 147483647 overflow Int and wrap to
        // negative values.
        return fieldId + 2000000000
    }
}

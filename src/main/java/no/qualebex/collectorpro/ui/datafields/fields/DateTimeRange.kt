/*
 * Presents a from/to date-time range as one title and two buttons, keeping both ends joined by a
 * comma in `value`. Each button opens DateTimeSelectorDialogFragment with the field id, format
 * type, a selection constant for the end being edited, and that end's current value. setFromValue
 * and setToValue update their own half, rewrite that button's text in the chosen format and
 * rebuild `value` as "from,to". setValueForField goes the other way by splitting an incoming
 * string. Both setFromValue and configureReadOnlyView enable the to button only once a from value
 * exists.
 */
package no.qualebex.collectorpro.ui.datafields.fields

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.utilities.TimeUtility
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.dialogs.DateTimeSelectorDialogFragment
import no.qualebex.collectorpro.Config

class DateTimeRange(context: Context, fieldSettings: FieldSettings, ignoreAttributes: IntArray?) :
    Field(context, fieldSettings) {
    private val fromDateTime: Button
    private val toDateTime: Button
    private val title: TextView
    /**
     * The setters rebuild value from these two halves; setValueForField then overwrites value with
     * its raw input.
     */
    private var fromValue = ""
    private var toValue = ""


    init {
        fieldId = fieldSettings.id
        this.setDfTypeId(17)
        val layout =
            View.inflate(context, R.layout.datafield_double_buttons, null) as LinearLayout
        title = layout.findViewById(R.id.df_title1)
        // Only the first title is used; hiding the second leaves one label above both buttons.
        layout.findViewById<TextView>(R.id.df_title2).visibility = View.GONE
        fromDateTime = layout.findViewById(R.id.df_button1)
        fromDateTime.setText(R.string.from)
        // The from button takes the field id and the to button the derived fakeId, so setFromValue
        // and setToValue can find each one through the Activity by id.
        fromDateTime.id = fieldSettings.id
        fromDateTime.setOnClickListener { v ->
            clearFocusOnEditText(context)
            setUserChangedData(true)
            val dialog = DateTimeSelectorDialogFragment()
            val args = Bundle()
            args.putInt(
                "ARGUMENT_DATA_FIELD_ID",
                fieldId
            )
            args.putInt(
                "ARGUMENT_TYPE",
                17
            )
            args.putInt(
                "ARGUMENT_FORMAT_TYPE",
                dateTimeFormatType
            )
            args.putInt(
                "ARGUMENT_SELECTION_TYPE",
                SELECTION_FROM
            )
            args.putString(
                "ARGUMENT_VALUE",
                fromValue
            )
            dialog.arguments = args
            dialog.show(
                (this@DateTimeRange.context as AppCompatActivity).supportFragmentManager,
                "DateTime Selector Dialog Fragment"
            )
        }

        toDateTime = layout.findViewById(R.id.df_button2)
        toDateTime.setText(R.string.to)
        toDateTime.id = fakeId
        toDateTime.setOnClickListener { v ->
            clearFocusOnEditText(context)
            setUserChangedData(true)
            val dialog = DateTimeSelectorDialogFragment()
            val args = Bundle()
            args.putInt(
                "ARGUMENT_DATA_FIELD_ID",
                fieldId
            )
            args.putInt(
                "ARGUMENT_TYPE",
                17
            )
            args.putInt(
                "ARGUMENT_FORMAT_TYPE",
                dateTimeFormatType
            )
            args.putInt(
                "ARGUMENT_SELECTION_TYPE",
                SELECTION_TO
            )
            args.putString("ARGUMENT_VALUE", toValue)
            dialog.arguments = args
            dialog.show(
                (this@DateTimeRange.context as AppCompatActivity).supportFragmentManager,
                "DateTime Selector Dialog Fragment"
            )
        }
        // view is set before attributes are configured and before setMandatoryForField, which
        // reads df_title1 through view.
        this.view = layout
        setAvailableDataFieldAttributes()
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)
        configureReadOnlyView()
        //Title setter
        setMandatoryForField(isMandatory)
    }

    // Id of the "to" button, derived from the field id
    private val fakeId: Int
        get() = fieldId + 2000000000

    private fun setAvailableDataFieldAttributes() {
        setHasIsReq(true)
        setHasRetain(true)
        setHasDataPreview(true)
        setHasDatetimeFormat(true)
        setHasRememberLastValue(true)
        setHasReadOnly(true)
    }

    override fun getValueForField(): String {
        return value
    }

    override fun reSet(newRegId: String) {
        if (!isRetainable) {
            // setFromValue("") also clears the to half and disables the to button, so after a
            // reset value ends up as ",".
            value = ""
            setFromValue("")
            setToValue("")
        }
    }

    override fun validate() {
        // Treats both "" and "," as empty, since the setters produce "," when both halves are
        // blank; a value with only a from part, such as "X,", passes.
        setValid(!isMandatoryAndVisible || (value != "" && value != ","))
    }

    override fun setValueForField(value: String) {
        // Splitting "from,to" on commas gives two pieces. A piece of length 0 or 1 is skipped, so
        // that half keeps its previous value instead of being cleared.
        val pieces = value.split(",")
            .toTypedArray()
        try {
            if (pieces.isNotEmpty() && pieces[0].length > 1) setFromValue(
                pieces[0]
            )
            if (pieces.size > 1 && pieces[1].length > 1) setToValue(pieces[1])
        } catch (e: ArrayIndexOutOfBoundsException) {
            LogUtility.e(TAG, e)
        }
        // Assigned last, so the stored value is the raw input, replacing the "from,to" string the
        // setters just built.
        this.value = value
    }

    fun setFromValue(fromValue: String) {
        this.fromValue = fromValue
        // Both buttons are looked up through the Activity by id, so this needs the layout to be
        // attached to the Activity's view tree.
        val fromDateTime = (context as Activity).findViewById<Button>(
            fieldId
        )
        val toDateTime =
            (context as Activity).findViewById<Button>(fakeId)
        // Clearing the from half cascades: the to half is cleared too and its button disabled, so
        // this path never leaves a to value without a from value.
        if (fromValue.isEmpty()) {
            fromDateTime.setText(R.string.from)
            setToValue("")
            disableTransparentButton(toDateTime)
        } else {
            setUiValue(fromDateTime, this.fromValue)
            // In read-only mode the to button stays disabled even when a from value exists.
            if (!isReadOnly) enableTransparentButton(toDateTime)
        }
        // For example, from F and to T give "F,T", and an empty from after the cascade gives ",".
        this.value = "$fromValue,$toValue"
    }

    fun setToValue(toValue: String) {
        this.toValue = toValue
        val toDateTime =
            (context as Activity).findViewById<Button>(fakeId)
        if (toValue.isEmpty()) {
            // An empty to value restores the To label and does not touch the from half.
            toDateTime.setText(R.string.to)
        } else {
            setUiValue(toDateTime, toValue)
        }
        this.value = "$fromValue,$toValue"
    }

    private fun setUiValue(dateTime: Button, value: String) {
        if (dateTimeFormatType == 1) {
            dateTime.text = TimeUtility.isoToDateConvertor(
                value,
                Config.DATE_FORMAT
            )
        } else if (dateTimeFormatType == 2) {
            dateTime.text = TimeUtility.isoToDateConvertor(
                value,
                Config.TIME_FORMAT
            )
        } else {
            dateTime.text = TimeUtility.isoToDateConvertor(
                value,
                Config.DATETIME_FORMAT_WITHOUT_SEC
            )
        }
    }

    override fun getPreview(): String {
        var preview = ""
        // Builds "title : From:<from> To:<to>" with both ends in the same display pattern chosen
        // by the format type; the From and To labels come from string resources.
        preview = if (dateTimeFormatType == 1) {
            fieldSettings.title + " : " + context.getString(R.string.from) + ":" +
                    TimeUtility.isoToDateConvertor(
                        fromValue,
                        Config.DATE_FORMAT
                    ) + " " +
                    context.getString(R.string.to) + ":" +
                    TimeUtility.isoToDateConvertor(
                        toValue, Config.DATE_FORMAT
                    )
        } else if (dateTimeFormatType == 2) {
            fieldSettings.title + " : " + context.getString(R.string.from) + ":" +
                    TimeUtility.isoToDateConvertor(
                        fromValue, Config.TIME_FORMAT
                    ) +
                    " " + context.getString(R.string.to) + ":" +
                    TimeUtility.isoToDateConvertor(
                        toValue, Config.TIME_FORMAT
                    )
        } else {
            fieldSettings.title + " : " + context.getString(R.string.from) + ":" +
                    TimeUtility.isoToDateConvertor(
                        fromValue, Config.DATETIME_FORMAT_WITHOUT_SEC
                    ) +
                    " " + context.getString(R.string.to) + ":" +
                    TimeUtility.isoToDateConvertor(
                        toValue, Config.DATETIME_FORMAT_WITHOUT_SEC
                    )
        }
        return preview
    }

    override fun setMandatoryForField(isMandatory: Boolean) {
        super.setMandatoryForField(isMandatory)
        val dfTitle = view.findViewById<TextView>(R.id.df_title1)!!
        setRequiredTitle(dfTitle, isMandatory)
    }

    override fun configureReadOnlyView() {
        if (isReadOnly) {
            title.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
            disableTransparentButton(fromDateTime)
            disableTransparentButton(toDateTime)
        } else {
            title.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            enableTransparentButton(fromDateTime)
            // Matches setFromValue: the to button is usable only when a from value exists.
            if (fromValue.isEmpty()) {
                disableTransparentButton(toDateTime)
            } else {
                enableTransparentButton(toDateTime)
            }
        }
    }

    companion object {
        private const val TAG = "DateTimeRange"
        const val SELECTION_FROM = 1
        /**
         * Sent as ARGUMENT_SELECTION_TYPE so the dialog's arguments carry which button opened it.
         */
        const val SELECTION_TO = 2
    }
}

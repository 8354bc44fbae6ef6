/*
 * Presents a single date/time data field as a labelled button whose text shows the stored ISO
 * value, reformatted by the field's format type. The constructor inflates the layout and reads the
 * field's attributes from a database cursor. It then wires a click that opens
 * DateTimeSelectorDialogFragment with the field id, format type and current value, and applies
 * read-only, mandatory, override and icon styling. The value lives in `value`: setValueForField
 * writes it and refreshes the button. reSet either clears it or stamps the current time, depending
 * on the flag read from attribute 25.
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
import java.text.SimpleDateFormat
import java.util.Date
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldAttributeDao
import no.qualebex.collectorpro.domain.utilities.TimeUtility
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.dialogs.DateTimeSelectorDialogFragment
import no.qualebex.collectorpro.Config

class DateTime(context: Context, fieldSettings: FieldSettings, ignoreAttributes: IntArray?) : Field(context, fieldSettings) {

    private val dateTimeLabel: TextView
    private var dateTimeButton: Button? = null
    /**
     * Set while reading attributes; reSet uses it to choose between a fresh current timestamp and
     * an empty value.
     */
    private var shouldShowCurrentDateAsDefault = false

    init {
        this.fieldId = fieldSettings.id
        this.setDfTypeId(4)
        val layout = View.inflate(context, R.layout.datafield_single_button, null) as LinearLayout
        dateTimeLabel = layout.findViewById(R.id.df_title)
        dateTimeButton = layout.findViewById(R.id.df_button)
        // Giving the button the field id lets setUiValue and setIcon find it again through the
        // Activity with findViewById(fieldId) when the reference is null.
        dateTimeButton!!.id = fieldSettings.id
        setAvailableDataFieldAttributes()
        // Runs before this.view is assigned. With the current-date attribute on, it already fills
        // value and the button text here, which works because dateTimeButton was set just above.
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)

        dateTimeButton!!.setOnClickListener { v ->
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
                4
            )
            args.putInt(
                "ARGUMENT_FORMAT_TYPE",
                dateTimeFormatType
            )
            // Passes the stored value as a string, which is empty when nothing has been picked or
            // after a non-retaining reset.
            args.putString(
                "ARGUMENT_VALUE",
                getValueForField()
            )
            dialog.arguments = args
            // The cast requires the context to be an AppCompatActivity; any other Context throws
            // ClassCastException when the button is tapped.
            dialog.show(
                (this@DateTime.context as AppCompatActivity).supportFragmentManager,
                "DateTime Selector Dialog Fragment"
            )
        }

        configureReadOnlyView()
        this.view = layout
        // Must come after this.view is assigned, because setMandatoryForField looks up df_title
        // through view.
        setMandatoryForField(isMandatory)
        overrideUiWhenSet(fieldSettings, dateTimeLabel)
        setIcon()
    }

    private fun setAvailableDataFieldAttributes() {
        setHasReadOnly(true)
        setHasIsReq(true)
        setHasRetain(true)
        setHasDataPreview(true)
        setHasDatetimeFormat(true)
        setHasOverrideUi(true)
        setHasFontSize(true)
        setHasFontColor(true)
        setHasTitleBackColor(true)
        setHasRememberLastValue(true)
    }

    override fun configureDataFieldBasedOnAttributes(
        ignoreAttributes: IntArray?,
        fieldSettings: FieldSettings,
        tag: String
    ) {
        super.configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)
        val attributes = DataFieldAttributeDao.getAttributes(
            ignoreAttributes,
            fieldId, DatabaseHelper.getInstance(context).myWritableDatabase, TAG
        )
        // The cursor is asserted non-null, walked row by row and closed after the loop, including
        // when it has no rows.
        attributes!!.apply {
            if (moveToFirst()) {
                do {
                    @Suppress("LocalVariableName")
                    val DataFieldAttributeKey =
                        getInt(getColumnIndexOrThrow("DataFieldAttributeKey"))
                    // Attribute 25: show the current date/time as default value
                    if (DataFieldAttributeKey == 25) {
                        // If attribute 25 has no row at all, neither branch runs, so the flag
                        // keeps its false default and the button keeps its layout text.
                        if (getValueColumnValueAsInt(this) == 1) {
                            val format = SimpleDateFormat(Config.DATETIME_FORMAT_ISO)
                            val now = Date()
                            // Stores the current moment in the ISO pattern; through
                            // setValueForField this also rewrites the button text in the
                            // configured display format.
                            this@DateTime.setValueForField(format.format(now))
                            shouldShowCurrentDateAsDefault = true
                        } else {
                            dateTimeButton!!.text = context.getString(R.string.select)
                            shouldShowCurrentDateAsDefault = false
                        }
                    }
                } while (moveToNext())
            }
            close()
        }
    }

    override fun getValueForField(): String {
        return value
    }

    override fun reSet(newRegId: String) {
        // A retainable field keeps its value across resets, while validity is still cleared below
        // in every case.
        if (!isRetainable) {
            if (shouldShowCurrentDateAsDefault) {
                val format = SimpleDateFormat(Config.DATETIME_FORMAT_ISO)
                val now = Date()
                this.setValueForField(format.format(now))
            } else {
                this.setValueForField("")
            }
        }
        setValid(false)
    }

    override fun validate() {
        // A field that is not both mandatory and visible always passes; a mandatory visible field
        // needs a non-empty value.
        setValid(!isMandatoryAndVisible || (value != ""))
    }

    override fun setValueForField(value: String) {
        this.value = value
        setUiValue()
    }

    override fun getPreview(): String {
        // Format type 1 shows only the date, 2 only the time, and any other number date and time
        // without seconds. For example, type 2 gives the title, ": " and the time part of the ISO
        // value.
        return when (dateTimeFormatType) {
            1 -> {
                fieldSettings.title + ": " + TimeUtility.isoToDateConvertor(
                    value,
                    Config.DATE_FORMAT
                )
            }

            2 -> {
                fieldSettings.title + ": " + TimeUtility.isoToDateConvertor(
                    value,
                    Config.TIME_FORMAT
                )
            }

            else -> {
                fieldSettings.title + ": " + TimeUtility.isoToDateConvertor(
                    value,
                    Config.DATETIME_FORMAT_WITHOUT_SEC
                )
            }
        }
    }

    private fun setUiValue() {
        if (dateTimeButton == null)
            dateTimeButton = (context as Activity).findViewById(fieldId)
        // An empty value shows the Select label instead of converting, so isoToDateConvertor is
        // not called with an empty string here.
        if (value.isEmpty()) {
            dateTimeButton!!.text = context.applicationContext.getString(R.string.select)
        } else {
            if (dateTimeFormatType == 1) {
                dateTimeButton!!.text = TimeUtility.isoToDateConvertor(
                    value,
                    Config.DATE_FORMAT
                )
            } else if (dateTimeFormatType == 2) {
                dateTimeButton!!.text = TimeUtility.isoToDateConvertor(
                    value,
                    Config.TIME_FORMAT
                )
            } else {
                dateTimeButton!!.text = TimeUtility.isoToDateConvertor(
                    value,
                    Config.DATETIME_FORMAT_WITHOUT_SEC
                )
            }
        }
        // Re-applies the background after each text change so the icon follows the current format
        // type.
        setIcon()
    }

    private fun setIcon() {
        if (dateTimeButton == null)
            dateTimeButton = (context as Activity).findViewById(fieldId)
        // Uses the same split of 1, 2 and anything else as the text and preview formatting.
        when (dateTimeFormatType) {
            1 -> {
                dateTimeButton!!.setBackgroundResource(R.drawable.date_button_bg)
            }

            2 -> {
                dateTimeButton!!.setBackgroundResource(R.drawable.date_time_only_button_bg)
            }

            else -> {
                dateTimeButton!!.setBackgroundResource(R.drawable.date_time_button_bg)
            }
        }
    }

    override fun setMandatoryForField(isMandatory: Boolean) {
        super.setMandatoryForField(isMandatory)
        val dfTitle = view.findViewById<TextView>(R.id.df_title)!!
        setRequiredTitle(dfTitle, isMandatory)
    }

    override fun configureReadOnlyView() {
        // Read-only greys out both the button and the label; otherwise the label is white and the
        // button is enabled.
        if (isReadOnly) {
            disableTransparentButton(dateTimeButton!!)
            dateTimeLabel.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
        } else {
            enableTransparentButton(dateTimeButton!!)
            dateTimeLabel.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        }
    }

    companion object {
        private const val TAG = "DateTime"
    }
}

/*
 * Provides a form data field for picking an object through NvdbObjectSelectorActivity, which is
 * launched for result with this field's id. The chosen value, a JSON string, comes back through
 * changeValue or setValueForField. That value drives the button label, the clear button's
 * visibility and validation. Read-only mode disables the button and hides the clear button, and
 * reSet empties the value unless the field is retainable.
 */
package no.qualebex.collectorpro.ui.datafields.fields

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.datafields.subactivities.nvdb.NvdbObjectSelectorActivity

import org.json.JSONException
import org.json.JSONObject
import no.qualebex.collectorpro.Config

class NvdbObject(
    context: Context, fieldSettings: FieldSettings,
    ignoreAttributes: IntArray?
) :
    Field(context, fieldSettings) {

    private val dataFieldTitle: TextView
    private val button: Button
    private val clearButton: Button

    init {
        fieldId = fieldSettings.id
        dfTypeId = 33

        val topView = View.inflate(
            context, R.layout.datafield_single_button_with_clear,
            null
        ) as LinearLayout

        dataFieldTitle = topView.findViewById(R.id.df_title)
        button = topView.findViewById(R.id.df_button)
        // The select button takes the field id as its view id.
        button.id = fieldSettings.id
        view = topView

        //import data field attributes
        setAvailableDataFieldAttributes()
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)
        // This runs after the attributes are loaded so that the title reflects the configured
        // mandatory state.
        setMandatoryForField(isMandatory)
        button.setOnClickListener {
            clearFocusOnEditText(context)
            // userChangedData is set when the selector opens, before any value comes back; the
            // request code is 1.
            userChangedData = true
            val i = Intent(this.context, NvdbObjectSelectorActivity::class.java)
            val extras = Bundle()
            extras.putInt(
                "dfId",
                fieldId
            ) // We send the data field id with the intent as a reference to this instance, which is used to set the value of the datafield properly when returning to this activity.
            extras.putString("dataFieldTitle", fieldSettings.title)
            i.putExtras(extras)
            (this.context as Activity).startActivityForResult(i, 1)
        }

        clearButton = topView.findViewById(R.id.clear_object_value)

        clearButton.setOnClickListener {
            // Clearing both resets the UI and notifies listeners with the empty value.
            setValueForField("")
            notifyValueChange("")
            userChangedData = true
        }
        configureReadOnlyView()
        // UI overrides are applied last, after the read-only colours are set.
        overrideUiWhenSet(fieldSettings, dataFieldTitle)
    }

    private fun setAvailableDataFieldAttributes() {
        hasIsReq = true
        hasRetain = true
        hasDataPreview = true
        hasOverrideUi = true
        hasFontSize = true
        hasFontColor = true
        hasTitleBackColor = true
        hasRememberLastValue = true
        hasReadOnly = true
    }

    override fun getValueForField(): String {
        return value
    }

    override fun reSet(newRegId: String) {
        if (!isRetainable) {
            value = ""
            button.text = context.getString(R.string.select)
            clearButton.visibility = View.GONE
        }
        // isValid is reset even for retained values, so validate must run again.
        isValid = false
    }

    override fun validate() {
        // The field is valid unless it is mandatory and visible with an empty value. For example,
        // mandatory with "" gives false, and optional with "" gives true.
        isValid = !isMandatoryAndVisible || value != ""
    }

    override fun getPreview(): String {
        // If the value splits on Config.VALUE_SEPARATOR into at least six parts, the preview is
        // the title followed by the sixth part. Fewer parts give an empty preview.
        if (isPreviewable) {
            val df = value
            val dfa = df.split(Config.VALUE_SEPARATOR).toTypedArray()
            if (dfa.size > 5) return "" + fieldSettings.title + ": " + dfa[5]
        }
        return ""
    }

    override fun setValueForField(value: String) {
        this.value = value
        if (value.isNotEmpty()) {
            // Example: {"TypeName":"Sign","Id":42} labels the button "Sign (42)". Text that is not
            // valid JSON, or JSON without either key, throws JSONException and leaves a blank
            // label.
            val typeText: String = try {
                val jo = JSONObject(value)
                jo.getString("TypeName") + " (" + jo.getInt("Id") + ")"
            }
            catch (e: JSONException) {
                e.printStackTrace()
                ""
            }
            button.text = typeText
            // The clear button appears only for a non-empty value on an editable field.
            if (!isReadOnly) clearButton.visibility = View.VISIBLE
        } else {
            button.text = context.getString(R.string.select)
            clearButton.visibility = View.GONE
        }
    }

    /**
     * External callers use this to set the value and notify listeners in one step.
     */
    fun changeValue(value: String) {
        setValueForField(value)
        notifyValueChange(value)
    }

    override fun setMandatoryForField(isMandatory: Boolean) {
        super.setMandatoryForField(isMandatory)
        val dfTitle = super.view.findViewById<TextView>(R.id.df_title)
        // The title is also redrawn to show or hide the required marker.
        setRequiredTitle(dfTitle, isMandatory)
    }

    override fun configureReadOnlyView() {
        if (isReadOnly) {
            disableTransparentButton(button)
            dataFieldTitle.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
            clearButton.visibility = View.GONE
        } else {
            enableTransparentButton(button)
            dataFieldTitle.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            // In editable mode the clear button shows only when a value is present, which matches
            // setValueForField.
            if (value != "") clearButton.visibility = View.VISIBLE
        }
    }

    companion object {
        private const val TAG = "NvdbObject"
    }
}

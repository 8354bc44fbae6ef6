package no.qualebex.collectorpro.ui.datafields.fields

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
import no.qualebex.collectorpro.ui.datafields.subactivities.report.ViewReportActivity

/**
 * Display-only field whose button opens ViewReportActivity. It holds no value, so getValueForField
 * returns "" and validate always passes.
 */
class Report(context: Context, fieldSettings: FieldSettings, guid: String?, ignoreAttributes: IntArray?) :
    Field(context, fieldSettings) {

    //views for dropdown button/label
    private val dropdown: Button
    private val dropDownLabel: TextView

    init {
        //initiate a some values needed to configure field from field settings
        fieldId = fieldSettings.id
        dfTypeId = 31

        val layout: LinearLayout =
            View.inflate(context, R.layout.datafield_single_button, null) as LinearLayout
        dropDownLabel = layout.findViewById(R.id.df_title)
        setAvailableDataFieldAttributes()
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)
        // Assigned before configureReadOnlyView runs below, because that method enables or
        // disables this button.
        dropdown = layout.findViewById(R.id.df_button)
        dropdown.id = fieldId
        dropdown.setOnClickListener {
            clearFocusOnEditText(context)

            //open activity that shows the report
            val intent = Intent(this@Report.context, ViewReportActivity::class.java)
            val bundle = Bundle()
            // The type 31 sent here matches dfTypeId, and guid is passed on even when null.
            bundle.putInt("type", 31)
            bundle.putString("guid", guid)
            bundle.putInt("dataFieldId", fieldId)
            intent.putExtras(bundle)
            this@Report.context.startActivity(intent)
        }

        //configure ReadOnly and set view for field
        configureReadOnlyView()
        // setView must run before setMandatoryForField, which looks up the title through view
        // and would throw on a null view.
        setView(layout)
        setMandatoryForField(isMandatory)
        overrideUiWhenSet(fieldSettings, dropDownLabel)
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

    // There is no value for this field type.
    override fun getValueForField(): String {
        return "";
    }

    // There is no value for this field type.
    override fun reSet(newRegId: String) {
    }

    override fun validate() {
        // This field can only be viewed so it is always valid
        setValid(true)
    }

    override fun setValueForField(value: String) {}

    override fun setMandatoryForField(isMandatory: Boolean) {
        super.setMandatoryForField(isMandatory)
        val titleTextView: TextView = view.findViewById(R.id.df_title)
        setRequiredTitle(titleTextView, isMandatory)
    }

    override fun configureReadOnlyView() {
        // Throws if isReadOnly is still null when this runs, so attributes must be configured
        // first.
        if (isReadOnly) {
            disableTransparentButton(dropdown)
            dropDownLabel.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
        }
        else {
            enableTransparentButton(dropdown)
            dropDownLabel.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        }
    }

    companion object {
        private const val TAG = "Report"
    }

}

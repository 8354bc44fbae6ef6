/*
 * Builds a checklist field from its settings: init sets the id and attribute flags, inflates the
 * single-button layout, styles it for read-only and mandatory state, and makes it the field's
 * view. Tapping the button opens ChecklistItemSelectorDialogFragment with this field's id and
 * current value. The selection comes back through setValueForField, which stores the value and
 * relabels the button it finds by that id in the activity.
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
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.dialogs.ChecklistItemSelectorDialogFragment

/**
 * A checklist data field. Its value is the comma-separated ids of the checked list items, picked in
 * ChecklistItemSelectorDialogFragment; the button shows how many are checked.
 */
class CheckBoxList(context: Context, fieldSettings: FieldSettings, ignoreAttributes: IntArray?) : Field(context, fieldSettings) {

    private val checkListLabel: TextView
    private val checkListButton: Button

    init {
        fieldId = fieldSettings.id
        dfTypeId = 12
        // Sets the has-flags before configureDataFieldBasedOnAttributes runs on the next line.
        setAvailableDataFieldAttributes()
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)

        val linearLayout = View.inflate(context, R.layout.datafield_single_button, null) as LinearLayout
        checkListLabel = linearLayout.findViewById(R.id.df_title)
        checkListButton = linearLayout.findViewById(R.id.df_button)
        // The button takes the field id so that reSet and setValueForField can find it through the
        // activity.
        checkListButton.id = fieldId
        // Runs only after both views are looked up, because it colours the label and wires the
        // button.
        configureReadOnlyView()
        // view must be set before setMandatoryForField, which finds the title through it.
        view = linearLayout
        setMandatoryForField(isMandatory)
        overrideUiWhenSet(fieldSettings, checkListLabel)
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

    override fun isEmpty(): Boolean = value.isEmpty()

    override fun getValueForField(): String = value

    override fun getPreview(): String = if (isPreviewable) "${fieldSettings.title}: $value" else ""

    override fun reSet(newRegId: String) {
        // A retainable field keeps its value into the next registration; either way isValid is
        // cleared until validate runs again.
        if (!isRetainable) {
            setValueForField("")
        }
        isValid = false
    }

    override fun validate() {
        // For example, a mandatory, visible field with value "" is invalid and with "3" it is
        // valid; a field that is not mandatory, or not visible, is always valid.
        isValid = !isMandatoryAndVisible || value.isNotEmpty()
    }

    override fun setValueForField(value: String) {
        this.value = value
        val button = (context as Activity).findViewById<Button>(fieldId)
        // The count is the number of comma-separated parts, so "3,7,9" shows 3 and "5" shows 1. An
        // empty value shows the select text instead, since splitting "" would still give 1.
        button.text = if (value.isEmpty()) context.getString(R.string.select) else value.split(",").size.toString()
    }

    override fun setMandatoryForField(isMandatory: Boolean) {
        super.setMandatoryForField(isMandatory)
        setRequiredTitle(view.findViewById(R.id.df_title), isMandatory)
    }

    override fun configureReadOnlyView() {
        if (isReadOnly) {
            checkListLabel.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
            disableTransparentButton(checkListButton)
        } else {
            checkListLabel.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            enableTransparentButton(checkListButton)
        }
        checkListButton.setOnClickListener {
            clearFocusOnEditText(context)
            // The field is marked as changed as soon as the dialog opens, before any item is
            // picked.
            userChangedData = true
            val fragment = ChecklistItemSelectorDialogFragment()
            fragment.arguments = Bundle().apply {
                putInt(ChecklistItemSelectorDialogFragment.ARGUMENT_DATA_FIELD_ID, fieldId)
                putString(ChecklistItemSelectorDialogFragment.ARGUMENT_PREVIOUSLY_SELECTED, value)
            }
            // The context must be an AppCompatActivity to reach its fragment manager.
            fragment.show((context as AppCompatActivity).supportFragmentManager, ChecklistItemSelectorDialogFragment.TAG)
        }
    }

    companion object {
        private const val TAG = "CheckBoxList"
    }
}

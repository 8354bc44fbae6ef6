/*
 * A single-choice list field: the button opens a selector dialog, and the chosen item's id is
 * stored as a string, with "0" meaning nothing is selected. setValueForField looks up the caption
 * for an id in the database and shows it on the button. If no caption is found, it falls back to
 * "0". The clear button and setParentListItemValue both go through resetDropDown. resetDropDown
 * finds the button again through the Activity by fieldId, so the view must be attached to that
 * Activity's layout.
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
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldListItemDao
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.dialogs.DropdownListItemSelectorDialogFragment

class DropDown(context: Context, fieldSettings: FieldSettings, ignoreAttributes: IntArray?) :
    Field(
        context,
        fieldSettings
    ) {

    private val dropdown: Button

    private val clearButton: Button

    private val dropdownLabel: TextView

    private val title: String

    private var caption: String? = ""

    /**
     * Sent to the selector dialog as a string under ARGUMENT_PARENT; it stays 0 until
     * setParentListItemValue is called.
     */
    private var parentListItemValue = 0

    init {
        this.fieldId = fieldSettings.id
        this.dfTypeId = 7
        this.title = fieldSettings.title!!
        // "0" is the no-selection marker checked by validate, setValueForField and
        // configureReadOnlyView.
        this.value = "0"

        // initialize UI elements
        val rootView = View.inflate(context, R.layout.datafield_single_button_with_clear, null) as LinearLayout
        this.dropdownLabel = rootView.findViewById<TextView>(R.id.df_title)
        this.dropdown = rootView.findViewById<Button>(R.id.df_button)
        // Giving the button the field id lets resetDropDown and setValueForField reach it through
        // Activity.findViewById, so field ids must not collide with other view ids in the
        // Activity.
        this.dropdown.id = this.fieldId
        setAvailableDataFieldAttributes()

        // configure field based on attributes
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)

        // set click listener to show the dropdown list item selector
        dropdown.setOnClickListener { v: View? ->
            clearFocusOnEditText(context)
            // Set before the dialog opens, so the field counts as user-changed even if the dialog
            // is dismissed without a choice.
            this@DropDown.userChangedData = true
            val fragmentDialog = DropdownListItemSelectorDialogFragment()
            val args = Bundle()
            args.putInt("ARGUMENT_DATA_FIELD_ID", this.fieldId)
            args.putInt("ARGUMENT_TYPE", 7)
            args.putString(
                "ARGUMENT_PARENT", this.parentListItemValue.toString()
            )
            fragmentDialog.arguments = args
            // The context must be an AppCompatActivity, otherwise this cast throws when the button
            // is tapped.
            fragmentDialog.show((this.context as AppCompatActivity).supportFragmentManager, "Dropdown List Item Selector Dialog Fragment")
        }

        // clear button
        this.clearButton = rootView.findViewById<Button>(R.id.clear_object_value)
        clearButton.setOnClickListener { v: View? ->
            resetDropDown()
            // Listeners are told about "0" only after resetDropDown has cleared the value, caption
            // and button text.
            this.notifyValueChange("0")
            this@DropDown.userChangedData = true
        }

        // in case the field needs to be read only:
        configureReadOnlyView()

        // add view as part of the final layout
        this.view = rootView
        // setMandatoryForField reads the title through view, so view must be assigned on the line
        // above before this call.
        this.setMandatoryForField(this.isMandatory)

        // load field override settings if supported
        this.overrideUiWhenSet(fieldSettings, this.dropdownLabel)
    }

    //----------------------------------------------------------------------------------------------

    // declares the attributes this field supports
    private fun setAvailableDataFieldAttributes() {
        this.setHasIsReq(true)
        this.setHasRetain(true)
        this.setHasDataPreview(true)
        this.setHasOverrideUi(true)
        this.setHasFontSize(true)
        this.setHasFontColor(true)
        this.setHasTitleBackColor(true)
        this.setHasRememberLastValue(true)
        this.setHasReadOnly(true)
    }

    override fun getPreview(): String {
        // Example: title "Species" and caption "Cod" give "Species: Cod"; a field that is not
        // previewable gives "".
        return if (this.isPreviewable) (this.title).toString() + ": " + this.caption else ""
    }

    //----------------------------------------------------------------------------------------------
    override fun getValueForField(): String {
        return this.value
    }

    /**
     * Retainable fields keep their selection for the next registration; valid is cleared in both
     * cases, so validate has to run again.
     */
    override fun reSet(newRegId: String) {
        if (!this.isRetainable) {
            resetDropDown()
        }
        this.valid = false
    }

    private fun resetDropDown() {
        this.value = "0"
        this.caption = ""
        (context as Activity).findViewById<Button>(fieldId).text = context.getString(R.string.select)
        clearButton.visibility = View.GONE
    }

    /**
     * Valid unless the field is mandatory and visible while the value is still "0"; a field that
     * is hidden or optional is always valid.
     */
    override fun validate() {
        this.valid = !this.isMandatoryAndVisible || this.value != "0"
    }

    override fun setValueForField(value: String) {

        //find the real item name to be displayed based on value
        val fieldId = this.fieldId
        // The cursor is looked up by this field's id and the incoming value; the !! means a null
        // cursor throws here instead of being treated as no match.
        val dropDownItem = DataFieldListItemDao.getDropDownItem(
            fieldId, value, DatabaseHelper.getInstance(
                context
            ).myWritableDatabase, "DropDown"
        )!!
        // Column 0 of the first row is the caption. If no row matches, the selection is cleared,
        // and the clear button and the listeners follow the stored value.
        if (dropDownItem.moveToFirst()) {
            this.caption = dropDownItem.getString(0)
            (context as Activity).findViewById<Button>(fieldId).text = this.caption
            // The value is stored only when a row matches, so an id with no list item ends up as
            // "0" through resetDropDown.
            this.value = value
        } else {
            resetDropDown()
        }
        // Closed on both branches, after the caption has been read.
        dropDownItem.close()
        if (!this.isReadOnly && this.value != "0") {
            clearButton.visibility = View.VISIBLE
        } else {
            clearButton.visibility = View.GONE
        }
        this.notifyValueChange(this.value)
    }

    /**
     * Sets the parent list item value and resets the selected value so the user must select a value.
     *
     * @param parentListItemValue the value of the selected item in the parent list
     */
    fun setParentListItemValue(parentListItemValue: Int) {
        // The old selection is cleared first, so a child list never keeps an item chosen under the
        // previous parent; the new parent is used the next time the dialog opens.
        resetDropDown()
        this.parentListItemValue = parentListItemValue
    }

    override fun setMandatoryForField(isMandatory: Boolean) {
        super.setMandatoryForField(isMandatory)
        // This is the same df_title TextView held in dropdownLabel, found again through the
        // assigned view.
        val title = view.findViewById<TextView>(R.id.df_title)
        this.setRequiredTitle(title, isMandatory)
    }

    //----------------------------------------------------------------------------------------------
    override fun configureReadOnlyView() {
        if (this.isReadOnly) {
            this.disableTransparentButton(dropdown)
            dropdownLabel.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
            clearButton.visibility = View.GONE
        } else {
            this.enableTransparentButton(dropdown)
            dropdownLabel.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            // When editable, the clear button appears only while a real item is selected; a
            // read-only field always hides it.
            if ("0" != value) {
                clearButton.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        private const val TAG = "DropDown"
    }
}

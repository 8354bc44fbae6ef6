/*
 * Shows a single button standing for a radio button list. Tapping it opens
 * RadioButtonListItemSelectorDialogFragment with the field id, the current value and the read-only
 * flag. The public setValueForField stores a result and relabels the button. The answered flag
 * records whether setValueForField has run since the last reset, which validate uses because an
 * empty value alone cannot tell. reSet clears both the value and the flag unless the field is
 * retainable.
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
import no.qualebex.collectorpro.ui.dialogs.RadioButtonListItemSelectorDialogFragment

class RadioButtonList(context: Context, fieldSettings: FieldSettings, ignoreAttributes: IntArray?) : Field(context, fieldSettings) {

    private val radioListLabel: TextView
    private val radioListButton: Button
    // An empty value is both "not answered" and "every question answered no".
    private var answered = false

    init {
        fieldId = fieldSettings.id
        dfTypeId = 16

        //region radio button list DF attributes
        setAvailableDataFieldAttributes()
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings,"RadioButtonList")
        //endregion

        val linearLayout = View.inflate(context, R.layout.datafield_single_button, null) as LinearLayout

        radioListLabel = linearLayout.findViewById(R.id.df_title)
        radioListButton = linearLayout.findViewById(R.id.df_button)
        // Giving the button the field id lets reSet and setValueForField find it through the
        // activity's findViewById.
        radioListButton.id = fieldId
        // This also installs the click listener, which is attached in read-only mode too. The
        // read-only flag then travels to the dialog in its arguments.
        configureReadOnlyView()
        view = linearLayout
        // This comes after view is assigned, because setMandatoryForField reads the title through
        // super.getView().
        setMandatoryForField(isMandatory)

        overrideUiWhenSet(fieldSettings, radioListLabel)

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
        // A retainable field keeps both value and answered across resets, so a mandatory field
        // that was answered stays valid.
        if (!isRetainable()) {
            value = ""
            answered = false
            val button = (context as Activity).findViewById<Button>(fieldId)
            button.text = context.getString(R.string.select)
        }
    }

    /**
     * For example, on a mandatory, visible field, setValueForField("") makes the field valid
     * through answered. After a non-retaining reSet, answered is false and value is "", so it is
     * invalid again.
     */
    override fun validate() {
        // A mandatory, visible field is valid only once the list has been answered.
        isValid = !isMandatoryAndVisible || answered || value.isNotEmpty()
    }

    public override fun setValueForField(value: String) {
        // Any call marks the list answered, even with an empty value.
        answered = true
        this.value = value
        val button = (context as Activity).findViewById<Button>(fieldId)
        // An empty value shows the R.string.select label and anything else shows
        // R.string.all_selected. The button never displays the stored value itself.
        if (value.isEmpty()) {
            button.text = context.getString(R.string.select)
        } else {
            button.text = context.getString(R.string.all_selected)
        }
    }

    override fun setMandatoryForField(isMandatory: Boolean) {
        super.setMandatoryForField(isMandatory)
        val titleLabel = super.getView().findViewById<TextView>(R.id.df_title)
        setRequiredTitle(titleLabel, isMandatory)
    }

    override fun configureReadOnlyView(){
        if (isReadOnly) {
            radioListLabel.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
        } else {
            radioListLabel.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        }
        setRadioListButtonOnClickListener()
    }

    private fun setRadioListButtonOnClickListener() {
        radioListButton.setOnClickListener(View.OnClickListener {
            clearFocusOnEditText(context)
            // This is set on every tap, before the dialog opens, whether or not a selection is
            // later made.
            this@RadioButtonList.userChangedData = true
            val fragment = RadioButtonListItemSelectorDialogFragment()
            val bundle = Bundle()
            bundle.putInt("ARGUMENT_DATA_FIELD_ID", this@RadioButtonList.fieldId)
            // The current value is passed so the dialog can show the earlier selection.
            bundle.putString("ARGUMENT_PREVIOUSLY_SELECTED", this@RadioButtonList.value)
            bundle.putBoolean("ARGUMENT_IS_READ_ONLY", this@RadioButtonList.isReadOnly)
            fragment.arguments = bundle
            (this@RadioButtonList.context as AppCompatActivity).supportFragmentManager.let {
                fragment.show(it, "Radio button list Item Selector Dialog Fragment")
            }
        })
    }


    companion object {
        private const val TAG = "RadioButtonList"
    }
}

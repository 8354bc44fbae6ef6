/*
 * Presents a data field as one labelled checkbox whose value is the string "1" when ticked and "0"
 * otherwise. The constructor inflates the layout, gives the checkbox the field's id and attaches a
 * change listener. Later reads and writes then find the checkbox through the hosting Activity by
 * that id. A user toggle marks the data as user-changed and passes the current state back through
 * setValueForField. That method sets the state and recolours the label with the listener detached,
 * then reports the value through notifyValueChange.
 */
package no.qualebex.collectorpro.ui.datafields.fields

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings

class SingleCheckBox(
    ctx: Context,
    fieldSettings: FieldSettings,
    ignoreAttributes: IntArray?
) : Field(ctx, fieldSettings) {
    private val checkBox: CheckBox
    private val listenerOnCheckedChanged: CompoundButton.OnCheckedChangeListener

    init {
        this.fieldId = fieldSettings.id
        this.dfTypeId = 2
        setAvailableDataFieldAttributes()
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, "SingleCheckBox")
        val view = View.inflate ( context, R.layout.datafield_check_box, null) as LinearLayout;
        checkBox = view.findViewById(R.id.df_checkBox)
        // Giving the checkbox the field id lets getValueForField, reSet and setValueForField find
        // it through the Activity once the view is in the Activity's hierarchy.
        checkBox.id = fieldSettings.id
        // The listener ignores its arguments and rereads the state through getValueForField, so
        // ticking the box sends "1" through setValueForField and on to notifyValueChange.
        listenerOnCheckedChanged =
            CompoundButton.OnCheckedChangeListener { _, _ ->
                isUserChangedData = true
                setValueForField(getValueForField())
            }
        checkBox.setOnCheckedChangeListener(listenerOnCheckedChanged)
        checkBox.text = fieldSettings.title
        this.view = view
        // This needs checkBox, so it can only run after checkBox is assigned above.
        configureReadOnlyView()
    }

    private fun setAvailableDataFieldAttributes() {
        super.hasRetain = true
        super.hasDataPreview = true
        super.hasRememberLastValue = true
        super.hasReadOnly = true
    }

    /**
     * An unchecked box counts as empty and a ticked one as filled.
     */
    override fun isEmpty() = getValueForField() == "0"

    override fun getValueForField() = if( (context as Activity).findViewById<CheckBox>(fieldId).isChecked()) "1" else "0"

    override fun reSet(newRegId: String) {
        // Retainable fields keep their tick across a reset and the rest are unchecked; the
        // listener stays attached here, so unchecking a ticked box also runs it.
        if (!isRetainable) {
            (context as Activity).findViewById<CheckBox>(fieldId).isChecked = false
        }
        // Validity is cleared on every reset, so validate must run again.
        valid = false
    }

    override fun validate() {
        // Both states are accepted, unchecked included.
        valid = true
    }

    override fun setValueForField(value: String) {
        val checkBox = (context as Activity).findViewById<CheckBox>(
            fieldId
        )
        // Detaching the listener stops the isChecked change below from marking a value set from
        // code as a user change and from running this method a second time.
        checkBox.setOnCheckedChangeListener(null)
        // Only exactly "1" ticks the box; "0", "" or any other string unchecks it.
        checkBox.isChecked = value == "1"
        if (super.isReadOnly) {
            checkBox.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
        } else {
            checkBox.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        }
        checkBox.setOnCheckedChangeListener(listenerOnCheckedChanged)
        // Reached both from code and, through the listener, from user toggles.
        notifyValueChange(value)
    }

    override fun getPreview(): String {
        // For example, a ticked field titled Heated gives "Heated: " followed by the localised yes
        // string.
        return if (getValueForField() == "1") {
            (fieldSettings.title
                + ": " + context.resources.getString(R.string.yes))
        } else fieldSettings.title + ": " + context.resources.getString(R.string.no)
    }

    override fun configureReadOnlyView() {
        if (super.isReadOnly) {
            checkBox.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
            // Unlike setValueForField, this also switches enabled, so a read-only box cannot be
            // toggled.
            checkBox.isEnabled = false
        } else {
            checkBox.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            checkBox.isEnabled = true
        }
    }

    companion object {
        private const val TAG = "SingleCheckBox"
    }
}

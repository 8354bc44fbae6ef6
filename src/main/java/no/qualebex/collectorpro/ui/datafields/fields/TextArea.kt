/*
 * Displays a fixed text, the field's default value, in a label that takes no input. Attribute 53
 * chooses between a formatted layout and the plain text layout. In the plain layout the edit box
 * is hidden, so attributes must be read before a layout is inflated. The label gets the field id
 * so setValueForField can reach it through the Activity. getValueForField and getPreview return
 * defaultValue no matter what was set.
 */
package no.qualebex.collectorpro.ui.datafields.fields

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldAttributeDao
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings

class TextArea(
    ctx: Context,
    fieldSettings: FieldSettings,
    ignoreAttributes: IntArray?
) : Field(ctx, fieldSettings) {
    private val textBoxLabel: TextView
    /**
     * Stays false unless attribute 53 holds 1.
     */
    private var isFormatted = false

    init {
        this.fieldId = fieldSettings.id
        this.dfTypeId = 19
        setAvailableDataFieldAttributes()
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)
        val layout: LinearLayout
        // isFormatted is only known after the attribute pass above, which is why inflation comes
        // second.
        if (isFormatted) {
            layout = View.inflate(
                context,
                R.layout.datafield_text_formatted,
                null
            ) as LinearLayout
        } else {
            layout = View.inflate(context, R.layout.datafield_text, null) as LinearLayout
            // The plain layout contains an edit box; GONE hides it and frees its space, leaving
            // only the label.
            layout.findViewById<EditText>(R.id.df_editText).visibility = View.GONE
        }
        textBoxLabel = layout.findViewById(R.id.df_title)
        textBoxLabel.text = defaultValue
        // The label, not the layout, takes the field id, and setValueForField looks it up by this
        // id.
        textBoxLabel.id = fieldId
        if (isFormatted) {
            // Formatted text scrolls sideways instead of wrapping its lines.
            textBoxLabel.setHorizontallyScrolling(true)
        }
        this.view = layout
        configureReadOnlyView()
        overrideUiWhenSet(fieldSettings, textBoxLabel)
    }

    private fun setAvailableDataFieldAttributes() {
        super.hasDefaultValue = true
        super.hasDataPreview = true
        super.hasOverrideUi = true
        super.hasFontSize = true
        super.hasFontColor = true
        super.hasTitleBackColor = true
        super.hasRememberLastValue = true
        super.hasReadOnly = true
    }

    /**
     * Returns defaultValue, not the label's current text, so text set through setValueForField is
     * not reported back.
     */
    override fun getValueForField() = defaultValue

    override fun getPreview(): String {
        return defaultValue
    }

    override fun validate() {
        valid = true //No validation. This is just for displaying text to the user.
    }

    override fun reSet(newRegId: String) {
        //No constraints to reset.
    }

    /**
     * Changes only the shown text; defaultValue is untouched, so value and preview keep the
     * original text.
     */
    override fun setValueForField(value: String) {
        (context as Activity).findViewById<TextView>(fieldId).text = value
    }

    override fun configureReadOnlyView() {
        if (isReadOnly) {
            textBoxLabel.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
        } else {
            textBoxLabel.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        }
    }


    // Attribute key 53: formatted text (1 - on)
    override fun configureDataFieldBasedOnAttributes(
        ignoreAttributes: IntArray?,
        fieldSettings: FieldSettings,
        tag: String
    ) {
        super.configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)
        // A separate read of this field's attribute rows, after the base class pass, picks out the
        // key this class handles.
        val cursor =
            DataFieldAttributeDao.getAttributes(
                ignoreAttributes,
                fieldId,
                DatabaseHelper.getInstance(context).getMyWritableDatabase(),
                TAG
            )!!
        if (cursor.moveToFirst()) {
            do {
                when (cursor.getInt(cursor.getColumnIndexOrThrow("DataFieldAttributeKey"))) {
                    // Only the value 1 turns formatting on, any other number leaves it off, and a
                    // later row with key 53 overrides an earlier one.
                    53 -> isFormatted =
                        (getValueColumnValueAsInt(cursor) == 1)
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    companion object {
        private const val TAG = "TextArea"
    }
}

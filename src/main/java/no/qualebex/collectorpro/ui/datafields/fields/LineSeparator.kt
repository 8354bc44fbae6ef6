/*
 * Provides a visual separator field that reuses the text field layout with both its title and edit
 * text hidden. Its value and preview are always defaultValue, which is the empty string, and it
 * always validates.
 */
package no.qualebex.collectorpro.ui.datafields.fields

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings

class LineSeparator(ctx: Context, fieldSettings: FieldSettings) : Field(ctx, fieldSettings) {

    init {
        fieldId = fieldSettings.id
        dfTypeId = 20
        defaultValue = ""
        val layout = View.inflate(context, R.layout.datafield_text, null) as LinearLayout
        val dataFieldTitle = layout.findViewById<TextView>(R.id.df_title)
        dataFieldTitle.text = ""
        // The hidden title takes fieldId as its view id so that setValueForField can find it
        // through the activity.
        dataFieldTitle.id = fieldId
        dataFieldTitle.visibility = View.GONE // hide the empty title
        val et = layout.findViewById<EditText>(R.id.df_editText)
        et.visibility = View.GONE // hide the edittext
        view = layout
    }

    override fun getValueForField(): String {
        return defaultValue
    }

    override fun getPreview(): String {
        return defaultValue
    }

    override fun reSet(newRegId: String) {
        /* no-op */
    }

    override fun setValueForField(value: String) {
        // The context must be an Activity whose view hierarchy contains this layout. The text is
        // set on the hidden title and does not make it visible.
        val txt = (context as Activity).findViewById<TextView>(
            fieldId
        )
        txt.text = value
    }

    override fun validate() {
        isValid = true
    }
}

/*
 * Extends RegistrationActivity so that, after building the system and form fields, it appends one
 * full-width button that starts or stops an inspection. The button's label and action are picked
 * once, when the fields are shown, from the runtime config flag IS_INSPECTION_RUNNING, which this
 * class only reads. Both actions fetch the GPS trail field (type 10), toggle its trail and then
 * call validateAndSave(1). The companion holds the key strings for a running inspection's state.
 */
package no.qualebex.collectorpro.ui.registration

import android.database.Cursor
import android.util.TypedValue
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.ui.datafields.fields.GpsTrail

class InspectionActivity : RegistrationActivity() {

    private fun startInspection() {
        LogUtility.i(TAG, "startInspection >> Inspection started with regId : $registrationId")

        // 10 is the GPS trail field type
        val field = getFieldByType(10)
        if (field != null) {
            (field as GpsTrail).startTrail()
            validateAndSave(1)
        } else {
            LogUtility.e(TAG, "startInspection >> GPS trail field not found.")
        }
    }

    private fun stopInspection() {
        // Requires a type-10 field that is a GpsTrail, because the unchecked cast below throws
        // otherwise.
        val field = getFieldByType(10)
        (field as GpsTrail).stopTrail()
        validateAndSave(1)
    }

    override fun showRegTypeFields(formFields: Cursor?) {
        val context = this
        val prop = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME)

        // System fields come first, then the form's own fields, and the button row last, so the
        // button sits at the bottom of formListLayout.
        generateSystemFields()
        generateFields(formFields)

        val leftMargin = resources.getDimension(R.dimen.small_spacing).toInt()
        // The same params object serves the row and the button: it fills the parent with weight 1
        // and has small_spacing margins on all four sides.
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1.0f
        )
        params.setMargins(leftMargin, leftMargin, leftMargin, leftMargin)

        val linearLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = params

            // Inside this block addView resolves to the enclosing LinearLayout, because Button has
            // no addView, so the button adds itself to the row.
            Button(context).apply {
                // The label is fixed when the fields are built. Clicking does not relabel the
                // button in this code.
                if (prop.getBoolean(IS_INSPECTION_RUNNING, false)) {
                    setText(R.string.stop)
                    setOnClickListener { stopInspection() }
                } else {
                    setText(R.string.start_inspection)
                    setOnClickListener { startInspection() }
                }

                // COMPLEX_UNIT_PX is used because getDimension already returns pixels, so no
                // second scaling is applied.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.form_button_text_size))
                setTextColor(ContextCompat.getColor(context, R.color.button_text_color))
                layoutParams = params
                isAllCaps = true
                setBackgroundResource(R.drawable.button_submit_yellow)

                addView(this)
            }
        }

        formListLayout.addView(linearLayout)
    }

    companion object {
        private const val TAG = "InspectionActivity"

        const val INSPECTION_FORM = "RunningInspectionFormId"
        const val INSPECTION_FUNC_ID = "RunningInspectionFunctionId"
        const val INSPECTION_TITLE = "RunningInspectionTitle"
        const val INSPECTION_GUID = "RunningInspectionGuid"
        const val INSPECTION_DF_ID = "RunningInspectionDatafieldId"
        const val INSPECTION_INDEX = "RunningInspectionIndex"
        const val IS_INSPECTION_RUNNING = "isInspectionRunning"
        const val IS_INSPECTION_PAUSED = "isInspectionPaused"
    }
}

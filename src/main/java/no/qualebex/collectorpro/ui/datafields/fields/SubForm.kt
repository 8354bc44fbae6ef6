/*
 * Shows a title and a button that opens a linked sub form; the field itself holds no value and
 * always reports "0". Attributes supply the sub form id and index order. setValueForField counts
 * rows saved earlier for that form under the registration guid and labels the button with a filled
 * or select text, adding a count when the field is repeatable. A click writes the form details
 * into the shared registration bundle. It then opens the repeat dialog for repeatable fields or
 * starts the work order activity directly. Attributes must be read before setValueForField,
 * because both counts use macroId.
 */
package no.qualebex.collectorpro.ui.datafields.fields

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.HashMap
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldAttributeDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.dialogs.WorkOrderRepeatDialogFragment
import no.qualebex.collectorpro.ui.workorder.WorkOrderActivity

class SubForm(
    context: Context,
    fieldSettings: FieldSettings,
    bundle: Bundle,
    ignoreAttributes: IntArray?,
    private val parentFormId: Int,
    currentObjectValuesForFieldIds: HashMap<Int, String>?
) : Field(context, fieldSettings) {
    /**
     * Starts true and is cleared once earlier data exists for the form; nothing in this class sets
     * it back to true.
     */
    private var isAddNew: Boolean
    /**
     * setValueForField asserts this with !!, so the bundle passed in must contain a "guid" string.
     */
    private val guid: String?
    private val macroButton: Button
    /**
     * Holds the same Bundle object that was passed in; the click handler writes its keys into it
     * before handing it on.
     */
    private val regData: Bundle
    private val currentObjectValuesForFieldIds: HashMap<Int, String>?
    private val txtMacroTitle: TextView
    private var macroId = 0

    /**
     * Set from outside and read only when the button is clicked, so changes made after
     * construction still reach the sub form.
     */
    var isNewWorkOrder = false

    /**
     * Stays 1 unless an attribute with key 44 is found.
     */
    private var formIndexOrder = 1

    init {
        this.regData = bundle
        this.currentObjectValuesForFieldIds = currentObjectValuesForFieldIds
        val view = View.inflate(context, R.layout.datafield_single_button, null) as LinearLayout
        isAddNew = true
        guid = bundle.getString("guid")
        this.fieldId = fieldSettings.id
        this.dfTypeId = 13
        setAvailableDataFieldAttributes()
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)
        txtMacroTitle = view.findViewById(R.id.df_title)
        txtMacroTitle.setText(fieldSettings.title)
        macroButton = view.findViewById(R.id.df_button)
        // Runs after the attribute pass so macroId is known; the argument is ignored, as the label
        // comes from the database counts.
        setValueForField("")
        macroButton.setId(fieldId)
        configureReadOnlyView()
        this.view = view
        overrideUiWhenSet(fieldSettings, txtMacroTitle)
    }

    private fun setAvailableDataFieldAttributes() {
        super.hasRepeatable = true
        super.hasReadOnly = true
        super.hasOverrideUi = true
        super.hasFontSize = true
        super.hasFontColor = true
        super.hasTitleBackColor = true
        super.hasRememberLastValue = true
    }

    // Attribute keys: 12 - form id, 44 - form index order
    override fun configureDataFieldBasedOnAttributes(
        ignoreAttributes: IntArray?,
        fieldSettings: FieldSettings,
        tag: String
    ) {
        super.configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)
        // Attribute rows for this field are read again here, after the base class pass; a null
        // cursor throws because of the !!.
        val cursor =
            DataFieldAttributeDao.getAttributes(
                ignoreAttributes,
                fieldId,
                DatabaseHelper.getInstance(context).myWritableDatabase,
                TAG
            )!!
        if (cursor.moveToFirst()) {
            do {
                when (cursor.getInt(cursor.getColumnIndexOrThrow("DataFieldAttributeKey"))) {
                    // A later row with the same key overwrites the value from an earlier one.
                    12 -> macroId = getValueColumnValueAsInt(cursor)
                    44 -> formIndexOrder =
                        getValueColumnValueAsInt(cursor)
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    /**
     * Constant, whatever has been filled in the sub form.
     */
    override fun getValueForField() = "0"

    override fun validate() {
        valid = true
    }

    override fun setValueForField(value: String) {
        // Any earlier row for this guid and form id clears isAddNew.
        if (FunctionDao.getPreviousDataForFormCount(
                DatabaseHelper.getInstance(context).getMyWritableDatabase(),
                TAG,
                guid!!,
                macroId
            )
            > 0
        ) {
            isAddNew = false
        }
        // A separate query supplies the count shown on the button.
        val preFilledCount = FunctionDao.getPreviousDataForFormWithoutTextAreaCount(
            DatabaseHelper.getInstance(context).getMyWritableDatabase(),
            TAG,
            guid,
            macroId
        )
        var buttonText: String
        if (preFilledCount > 0) {
            // With a count of 3 on a repeatable field, the text is the filled string, " [ ", a
            // font tag coloured with the highlight colour around 3, then " ]"; a non-repeatable
            // field shows only the highlighted filled string.
            buttonText = if (isRepeatable) {
                (context.getString(R.string.filled) + " [ <font color="
                        + ContextCompat.getColor(context, R.color.highlighted_text_color) + ">"
                        + preFilledCount + "</font> ]"
                        )
            } else {
                (" <font color="
                        + ContextCompat.getColor(context, R.color.highlighted_text_color) + ">"
                        + context.getString(R.string.filled) + "</font>")
            }
        } else buttonText = if (isRepeatable) {
            // With no saved rows, a repeatable field shows a zero count next to the select text.
            context.getString(R.string.select) + " [ 0 ]"
        } else {
            context.getString(R.string.select)
        }
        // Html.fromHtml renders the font tags built above.
        macroButton.setText(Html.fromHtml(buttonText))
    }

    /**
     * Sets the title colour and lets the button open the sub form.
     */
    override fun configureReadOnlyView() {
        if (isReadOnly) {
            txtMacroTitle.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
        } else {
            txtMacroTitle.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        }
        // The listener is attached even for read-only fields, which still open the sub form with
        // isReadOnly passed in the bundle.
        macroButton.setOnClickListener {
            // Values are read at click time, so isAddNew and isNewWorkOrder reflect their latest
            // state, and these keys stay in regData after the click.
            regData.putInt("formIndexOrder", formIndexOrder)
            regData.putInt("formId", macroId)
            regData.putInt("parentFormId", parentFormId)
            regData.putBoolean("isSubform", true)
            regData.putBoolean("isAddNew", isAddNew)
            regData.putBoolean("isReadOnly", isReadOnly)
            regData.putBoolean("IsMakeNewWorkOrderSubform", isNewWorkOrder)
            regData.putString("functionName", fieldSettings.title)
            regData.putSerializable(
                "parentObjectValuesForFieldIds",
                currentObjectValuesForFieldIds
            )
            clearFocusOnEditText(context)
            if (isRepeatable) {
                // Repeatable sub forms open the repeat dialog
                val dialogFragment: WorkOrderRepeatDialogFragment = WorkOrderRepeatDialogFragment()
                val args = Bundle()
                // The dialog gets the registration bundle nested under this key rather than as its
                // own arguments.
                args.putBundle("ARGUMENT_EXTRAS_BUNDLE", regData)
                dialogFragment.setArguments(args)
                // This cast requires the context to be an AppCompatActivity.
                dialogFragment.show((context as AppCompatActivity).getSupportFragmentManager(), "Work Order Repeat Dialog Fragment")
            } else {
                // Otherwise the sub form is opened directly
                val intent: Intent = Intent(context, WorkOrderActivity::class.java)
                intent.putExtras(regData)
                // Only an Activity context can receive a result for request 102; any other context
                // starts the activity without a result.
                val checkActivity = context as? Activity
                if (checkActivity != null) {
                    checkActivity.startActivityForResult(intent, 102)
                } else {
                    context.startActivity(intent)
                }
            }

            // A click on an editable field counts as a user change even if the sub form is then
            // closed unchanged.
            if (!isReadOnly) {
                isUserChangedData = true
            }
        }
    }

    override fun reSet(newRegId: String) {}

    companion object {
        private const val TAG = "SubForm"
    }
}

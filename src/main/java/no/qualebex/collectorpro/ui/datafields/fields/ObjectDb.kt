/*
 * Builds a form field whose value is picked from an object database. Its button opens
 * ObjectDbSelectorActivity with the object database id, the field id and the parent value, and the
 * pick comes back through setValueForField or checkForLinkedObjectsAndSetValueForField. The value
 * is a string joined with Config.VALUE_SEPARATOR, and its sixth segment is shown on the button and
 * in the preview. Outside a repeatable form, a change or clear is refused with a toast when
 * hasActiveLinkedObjectsInSubForms finds stored values in sub form fields linked to this field.
 * Setting parentValue clears the current value.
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
import android.widget.Toast
import androidx.core.content.ContextCompat
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldAttributeDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.LinkedObjectFieldsDao
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.datafields.subactivities.`object`.ObjectDbSelectorActivity
import no.qualebex.collectorpro.Config

class ObjectDb(
    context: Context,
    fieldSettings: FieldSettings,
    registrationId: String,
    private val parentFormId: Int?,
    private val isInRepeatableForm: Boolean,
    ignoreAttributes: IntArray?
) :
    Field(context, fieldSettings) {

    /**
     * Registration used to look up stored sub form values during the linked-object check; reSet
     * replaces it.
     */
    private var registrationId: String = ""

    /**
     * Runtime config store; it is written only when the field has triggers (see setValueForField).
     */
    private val rtc = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME)
    /**
     * Sent to the selector as dependent_object, together with parentValue.
     */
    var isDependentObject: Boolean = false
    private val dataFieldTitle: TextView
    private val button: Button
    private val clearButton: Button

    /**
     * Any assignment, even of the same string, wipes the selection and hides the clear button, but
     * it does not call notifyValueChange.
     */
    var parentValue: String = ""
        set(value) {
            field = value
            clearValue()
        }

    init {
        this.registrationId = registrationId

        setDfTypeId(21)
        val layout = View.inflate(
            context,
            R.layout.datafield_single_button_with_clear,
            null
        ) as LinearLayout
        dataFieldTitle = layout.findViewById(R.id.df_title)
        button = layout.findViewById(R.id.df_button)
        button.id = fieldSettings.id

        fieldId = fieldSettings.id
        // Declares the supported attributes before configureDataFieldBasedOnAttributes applies the
        // settings.
        setAvailableDataFieldAttributes()

        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)

        button.setOnClickListener {
            clearFocusOnEditText(context)
            userChangedData = true
            // The selector gets objectDbId, the field id, the dependency flag and the current
            // parentValue. The result goes back to the hosting Activity under request code 1, and
            // the cast throws if context is not an Activity.
            val intent = Intent(context, ObjectDbSelectorActivity::class.java)
            val bundle = Bundle()
            bundle.putInt("objectDbId", objectDbId)
            bundle.putInt("dfId", fieldId)
            bundle.putBoolean("dependent_object", isDependentObject)
            bundle.putString("parent_value", parentValue)
            intent.putExtras(bundle)
            (context as Activity).startActivityForResult(intent, 1)
        }

        clearButton = layout.findViewById(R.id.clear_object_value)
        clearButton.setOnClickListener {
            // Outside repeatable forms, clearing stops if this form's sub forms hold linked
            // values, and otherwise if the parent form's sub forms do; the check shows its own
            // toast.
            if (!isInRepeatableForm) {
                if (hasActiveLinkedObjectsInSubForms(fieldSettings.formId)) return@setOnClickListener else
                    parentFormId?.let {
                        if (hasActiveLinkedObjectsInSubForms(it)) return@setOnClickListener
                    }
            }
            // A clear notifies listeners with an empty string and counts as a user change.
            clearValue()
            notifyValueChange("")
            userChangedData = true
        }

        configureReadOnlyView()

        view = layout
        // setMandatoryForField finds the title through view, so it must run after view is
        // assigned.
        setMandatoryForField(isMandatory)
        overrideUiWhenSet(fieldSettings, dataFieldTitle)
    }

    private fun setAvailableDataFieldAttributes() {
        setHasIsReq(true)
        setHasRetain(true)
        setHasObjectCollectionId(true)
        setHasDataPreview(true)
        setHasOverrideUi(true)
        setHasFontSize(true)
        setHasFontColor(true)
        setHasTitleBackColor(true)
        setHasRememberLastValue(true)
        setHasReadOnly(true)
    }

    override fun getValueForField(): String {
        return value
    }

    override fun reSet(newRegId: String) {
        // A retainable field keeps its selection into the next registration, but validity is reset
        // and the registration id is switched in both cases.
        if (!isRetainable)
            clearValue()
        isValid = false
        registrationId = newRegId
    }

    private fun clearValue() {
        value = ""
        button.text = context.getString(R.string.select)
        clearButton.visibility = View.GONE
    }

    override fun validate() {
        // The field is valid when it is not both mandatory and visible, or when any value is
        // selected. For example, a hidden mandatory field with an empty value is valid.
        isValid = !isMandatoryAndVisible() || value != ""
    }

    override fun getPreview(): String {
        if (isPreviewable) {
            // With preview on and at least six segments, the result is "title: segment 5". For
            // example, segments a to f give "Title: f". Fewer segments give an empty string.
            val splits = value.split(Config.VALUE_SEPARATOR)
            if (splits.size > 5) {
                return "${fieldSettings.title}: ${splits[5]}"
            }
        }
        return ""
    }

    override fun setValueForField(value: String) {
        this.value = value
        val splits = value.split(Config.VALUE_SEPARATOR)
        // A value with fewer than six segments is stored, but the button keeps its old text.
        if (splits.size > 5) {
            button.text = splits[5]
        }
        // With triggers, the whole value is copied to the runtime config under the
        // CarChangeTriggerCarType key.
        if (fieldSettings.hasTriggers()) {
            rtc.setString("CarChangeTriggerCarType", getValueForField())
        }
        // The clear button is shown only for an editable field with a non-empty value.
        if (!isReadOnly && value != "") {
            clearButton.visibility = View.VISIBLE
        } else {
            clearButton.visibility = View.GONE
        }
        // Listeners are notified on every set, including an empty value.
        notifyValueChange(value)
    }

    /**
     * Applies the same linked-object checks as the clear button; if they find a link, the new
     * value is dropped and the old one stays.
     */
    fun checkForLinkedObjectsAndSetValueForField(value: String) {
        if (!isInRepeatableForm) {
            if (hasActiveLinkedObjectsInSubForms(fieldSettings.formId))
                return
        }

        // A null parentFormId skips the parent check.
        parentFormId?.let {
            if (!isInRepeatableForm) {
                if (hasActiveLinkedObjectsInSubForms(it))
                    return
            }
        }

        setValueForField(value)
    }

    /**
     * Returns true, after a toast naming the sub form field, when any sub form field of formId
     * points to a sub form whose field is listed as linked to this field and holds a non-empty
     * value under the current registration. Each type 13 field is resolved to its sub form id, and
     * that sub form's fields are then scanned. An empty link list returns false without further
     * queries.
     */
    private fun hasActiveLinkedObjectsInSubForms(formId: Int): Boolean {
        val db = DatabaseHelper.getInstance(context).myWritableDatabase!!
        val linkedObjectFieldIds = LinkedObjectFieldsDao.getLinkedObjectFieldIdList(fieldId, db, TAG)
        var activeObjectLink = false

        if (linkedObjectFieldIds.isNotEmpty()) {
            // Data field type 13: sub form fields of this form
            DataFieldDao.getFormFieldsWithDataFieldType(
                formId, 13,
                db, TAG
            )?.use { linkedCursor ->
                if (linkedCursor.moveToFirst()) {
                    do {
                        val linkedSubFormDfId =
                            linkedCursor.getInt(linkedCursor.getColumnIndexOrThrow("_id"))
                        val linkedSubFormId =
                            DataFieldAttributeDao.getFormIdForDataField(db, linkedSubFormDfId, TAG)
                        // Sub form fields whose form id cannot be resolved are skipped.
                        linkedSubFormId?.let { subFormId ->
                            DataFieldDao.getFormFields(subFormId, db, TAG)?.use { cursor ->
                                if (cursor.moveToFirst()) {
                                    do {
                                        val subFormDfId =
                                            cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                                        if (linkedObjectFieldIds.contains(subFormDfId)
                                            &&
                                            FunctionDao.getValueForDataFieldInForm(
                                                db, TAG, registrationId,
                                                subFormId, subFormDfId
                                            ).isNotEmpty()
                                        ) {
                                            val title = linkedCursor.getString(
                                                linkedCursor.getColumnIndexOrThrow(
                                                    "Title"
                                                )
                                            )
                                            Toast.makeText(
                                                context,
                                                context.getString(
                                                    R.string.subform_has_linked_value,
                                                    title
                                                ), Toast.LENGTH_LONG
                                            ).show()
                                            activeObjectLink = true
                                            // This break only leaves the inner loop; the flag
                                            // check below ends the outer one.
                                            break
                                        }
                                    } while (cursor.moveToNext())
                                }
                            }
                        }
                        if (activeObjectLink)
                            break
                    } while (linkedCursor.moveToNext())
                }
            }
        }
        return activeObjectLink
    }

    override fun setMandatoryForField(isMandatory: Boolean) {
        super.setMandatoryForField(isMandatory)

        val textView = view.findViewById<TextView>(R.id.df_title)
        setRequiredTitle(textView, isMandatory)
    }

    override fun configureReadOnlyView() {
        // Read-only hides the clear button whatever the value. When editable, the button is shown
        // if there is a value and otherwise left as it is.
        if (isReadOnly) {
            disableTransparentButton(button)
            dataFieldTitle.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
            clearButton.visibility = View.GONE
        } else {
            enableTransparentButton(button)
            dataFieldTitle.setTextColor(
                ContextCompat.getColor(context, android.R.color.white)
            )
            if (value != "")
                clearButton.visibility = View.VISIBLE
        }
    }

    companion object {
        private const val TAG = "ObjectDb"
    }
}

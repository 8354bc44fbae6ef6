package no.qualebex.collectorpro.ui.datafields.fields

import android.app.Activity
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
import no.qualebex.collectorpro.ui.datafields.subactivities.attachment.AttachmentGalleryActivity

/**
 * A file attachment data field. AttachmentGalleryActivity imports the files into
 * Documents/Attachments/<registrationId>/ and returns their names as one comma-separated value,
 * which the uploader splits again. The button shows how many files are attached.
 */
class Attachment(
    context: Context,
    fieldSettings: FieldSettings,
    private var registrationId: String,
    ignoreAttributes: IntArray?
) : Field(context, fieldSettings) {

    private val attachmentLabel: TextView
    private val attachmentButton: Button
    private var attachments = ""

    init {
        fieldId = fieldSettings.id
        dfTypeId = 35
        setAvailableDataFieldAttributes()
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)

        val layout = View.inflate(context, R.layout.datafield_single_button, null) as LinearLayout
        attachmentLabel = layout.findViewById(R.id.df_title)
        attachmentButton = layout.findViewById(R.id.df_button)
        attachmentButton.setOnClickListener {
            clearFocusOnEditText(context)
            val intent = Intent(context, AttachmentGalleryActivity::class.java)
            intent.putExtras(Bundle().apply {
                putString("registrationId", this@Attachment.registrationId)
                putString("attachments", attachments)
                putInt("dfId", fieldId)
                putBoolean("readOnly", isReadOnly)
            })
            (context as Activity).startActivityForResult(intent, ATTACHMENT_FIELD_REQUEST_CODE)
        }
        view = layout
        configureReadOnlyView()
        setMandatoryForField(isMandatory)
        overrideUiWhenSet(fieldSettings, attachmentLabel)
        setNumberOfAttachmentsIndicator()
    }

    private fun setAvailableDataFieldAttributes() {
        hasIsReq = true
        hasReadOnly = true
        hasOverrideUi = true
        hasFontSize = true
        hasFontColor = true
        hasTitleBackColor = true
    }

    private fun fileNames() = attachments.split(",").filter { it.isNotBlank() }

    override fun isEmpty(): Boolean = fileNames().isEmpty()

    override fun getValueForField(): String = attachments

    override fun reSet(newRegId: String) {
        // Attachments belong to one registration's folder, so they are never retained.
        registrationId = newRegId
        attachments = ""
        isValid = false
        setNumberOfAttachmentsIndicator()
    }

    override fun validate() {
        isValid = !isMandatoryAndVisible || fileNames().isNotEmpty()
    }

    override fun setValueForField(value: String) {
        attachments = value
        setNumberOfAttachmentsIndicator()
    }

    private fun setNumberOfAttachmentsIndicator() {
        attachmentButton.text = fileNames().size.toString()
    }

    override fun setMandatoryForField(isMandatory: Boolean) {
        super.setMandatoryForField(isMandatory)
        setRequiredTitle(view.findViewById(R.id.df_title), isMandatory)
    }

    override fun configureReadOnlyView() {
        // A read-only field still opens the gallery, which then hides its import button.
        attachmentLabel.setTextColor(ContextCompat.getColor(context, if (isReadOnly) R.color.field_disabled else android.R.color.white))
    }

    companion object {
        private const val TAG = "Attachment"
        const val ATTACHMENT_FIELD_REQUEST_CODE: Int = 10
    }
}

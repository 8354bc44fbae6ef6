package no.qualebex.collectorpro.ui.datafields.fields

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import java.io.File

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.datafields.subactivities.signature.SignatureActivity
import no.qualebex.collectorpro.Config

class Signature(
    context: Context,
    fieldSettings: FieldSettings,
    registrationId: String?,
    ignoreAttributes: IntArray?
) :
    Field(context, fieldSettings) {

    //indicates if image is/isn't set
    private var signatureImageIsSet = false

    //signature image view
    private val signatureImageView: ImageView
    private val editText: EditText

    //fieldlabel (text view)
    private val fieldLabel: TextView

    private var registrationId: String?
    private var signatureFileName: String
    private var qualebexFolder: File

    init {

        //initiate some values needed to configure field from field settings
        this.registrationId = registrationId
        signatureFileName = ""
        // The property must be assigned in init; setPhotoSaveLocation below recomputes it and
        // creates the folder.
        qualebexFolder = getQualebexFolder(registrationId)
        fieldId = fieldSettings.id
        dfTypeId = 27

        //set save location for images
        setPhotoSaveLocation(this.registrationId)

        //inflate layout and set-up views using ids from layout
        val layout: LinearLayout =
            View.inflate(context, R.layout.datafield_signature, null) as LinearLayout
        fieldLabel = layout.findViewById(R.id.df_title)

        //configures signature image button
        signatureImageView = layout.findViewById<ImageView>(R.id.signature_image)
        signatureImageView.setOnClickListener {
            clearFocusOnEditText(context)

            // this field is "dirty" now since button is clicked (can't validate until a picture and initial is added)
            userChangedData = true

            //open signature activity
            val intent = Intent(this@Signature.context, SignatureActivity::class.java)
            val bundle = Bundle()
            bundle.putString("registrationId", this@Signature.registrationId)
            bundle.putString("signatureFileName", signatureFileName)
            bundle.putInt("dfId", fieldId)
            bundle.putInt("type", 27)
            intent.putExtras(bundle)
            (this@Signature.context as Activity).startActivityForResult(intent, 1)
        }

        //configure editText
        editText = layout.findViewById(R.id.df_editText)
        editText.setHint(R.string.initials_or_name)

        //sets view for field
        setView(layout)

        //sets available attributes so that the setting dialog can only make these available
        setAvailableDataFieldAttributes()

        //configures other applicable variables based on attributes available that have been set.
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)

        //configure mandatory view
        setMandatoryForField(isMandatory)

        //configures if field is readonly or not and sets label and image button
        configureReadOnlyView()
    }

    //sets available attributes so that the setting activity can decide what fields to show
    //IMPORTANT TO NOTE READ ONLY AND MANDATORY CAN BE SET TO ANY DATAFIELD TYPE
    private fun setAvailableDataFieldAttributes() {

        //sets the attributes to true so that these options for individual fields can be shown in the settings dialog
        //if set to false or left as default (false) then the options won't be shown, and the attribute will be ignored
        hasIsReq = true
        hasReadOnly = true
        hasOverrideUi = true
        hasFontSize = true
        hasFontColor = true
        hasTitleBackColor = true
        hasRememberLastValue = true
    }

    //set save location for images and create the folder if it doesn't exist
    private fun setPhotoSaveLocation(registrationId: String?) {
        this.registrationId = registrationId

        qualebexFolder = getQualebexFolder(registrationId)
        if (!qualebexFolder.exists()) qualebexFolder.mkdirs()
    }

    private fun getQualebexFolder(registrationId: String?): File {
        // Resolves to <external documents dir>/Signatures/<registrationId>/. The string template
        // turns a null registrationId into a folder named "null".
        return File("${context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/Signatures/${registrationId}/")
    }

    private fun setImage() {
        // decodeFile returns null when the file is absent or unreadable, which clears the view,
        // and the flag below records whether an image was decoded.
        val myBitmap = BitmapFactory.decodeFile(qualebexFolder.absolutePath + "/" + signatureFileName)
        signatureImageView.setImageBitmap(myBitmap)
        signatureImageIsSet = myBitmap != null
    }

    /**
     * Stored as "initials#%#fileName". For example, "AB" and "sig1.png" give "AB#%#sig1.png", and
     * empty initials give "#%#sig1.png".
     */
    override fun getValueForField(): String {
        // We return name and filename because the editText value and the filename are saved in the same field.
        return editText.text.toString() + Config.VALUE_SEPARATOR + signatureFileName
    }

    /**
     * Points the field at the new registration's folder and marks it invalid until it is filled in
     * again.
     */
    override fun reSet(newRegId: String) {
        signatureFileName = ""
        editText.setText("")
        signatureImageView.setImageBitmap(null)
        signatureImageIsSet = false
        setPhotoSaveLocation(newRegId)
        setValid(false)
    }

    override fun validate() {
        // && binds tighter than ||, so an optional or hidden field is always valid. Otherwise it
        // needs both an image and non-empty initials.
        setValid(
            !isMandatoryAndVisible || signatureImageIsSet && editText.text.toString().isNotEmpty()
        )
    }

    override fun setValueForField(value: String) {
        // value holds the name and the signature file name separated by "#%#"
        val values = value.split(Config.VALUE_SEPARATOR)
        if (values.isNotEmpty()) {
            editText.setText(values[0])
            if (values.size > 1) {
                signatureFileName = values[1]
                setImage()
            }
        }
    }

    /**
     * A null name is logged and ignored, so the current file name and image stay.
     */
    fun setImageWithName(signatureFileName: String?) {
        if (signatureFileName != null) {
            this.signatureFileName = signatureFileName
            setImage()
        } else {
            LogUtility.e(TAG, "Called setImageWithName with null value")
        }
    }

    override fun setMandatoryForField(isMandatory: Boolean) {
        super.setMandatoryForField(isMandatory)
        val titleTextView: TextView = view.findViewById(R.id.df_title)
        setRequiredTitle(titleTextView, isMandatory)
    }

    override fun configureReadOnlyView() {
        // Throws if isReadOnly is still null, so configureDataFieldBasedOnAttributes must run
        // first.
        if (isReadOnly) {
            signatureImageView.isEnabled = false
            editText.isEnabled = false
            editText.background =
                ResourcesCompat.getDrawable(context.resources, R.drawable.shape_rounded_corners_grey, null)
            fieldLabel.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
        }
        else {
            signatureImageView.isEnabled = true
            editText.isEnabled = true
            editText.background =
                ResourcesCompat.getDrawable(context.resources, R.drawable.shape_rounded_corners_purple, null)
            fieldLabel.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        }
    }

    companion object {
        private const val TAG = "Signature"
    }
}

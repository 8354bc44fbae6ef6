/*
 * Shows a signature data field in one of two modes: a drawn signature image with a typed name, or
 * a digital signature that uses the logged-in user's full name. The constructor reads the field's
 * database attributes first, because the mode and location flags they set decide how the init
 * block builds the views. Drawing is done in SignatureActivity, which is started for a result, and
 * setImageWithName records the returned file name. Confirming in the dialog fills a
 * SignatureValue, stores it as Gson JSON in value and replaces the inputs with a read-only
 * summary. setValueForField restores that state from JSON, and reSet clears it for a new
 * registration.
 */
package no.qualebex.collectorpro.ui.datafields.fields

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldAttributeDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.utilities.CustomText
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.datafields.subactivities.signature.SignatureActivity
import no.qualebex.collectorpro.Config

/**
 * registrationId names the folder that drawn signature images are saved under, and
 * ignoreAttributes is passed on to the attribute lookup in configureDataFieldBasedOnAttributes.
 */
class SignatureV2(context: Context, fieldSettings: FieldSettings, registrationId: String?, ignoreAttributes: IntArray?) :
    Field(context, fieldSettings) {

    /**
     * Set from attribute 58 during init. This declaration must stay above the init block, because
     * property initializers run in source order and one placed after init would overwrite the
     * value read from the database.
     */
    private var isDigitalSignature: Boolean = false
    /**
     * Set from attribute 59. When true, confirming a signature stores the last known GPS position.
     */
    private var fetchLocationAndShowInConfirmedView: Boolean = false

    /**
     * Sent to SignatureActivity and used to build signatureDirectory. setPhotoSaveLocation
     * replaces it on reset.
     */
    private var registrationId: String? = null

    /**
     * Starts empty and has its fields changed in place. HasSigned stays false until the confirm
     * dialog is accepted or a signed JSON value is loaded.
     */
    private var signatureValue: SignatureValue = SignatureValue("", "", "", false, "")

    private val fullName: String = Auth(context).fullName

    private val customText: CustomText = CustomText(context)

    /**
     * Only the path is computed here. The folder itself is created only by setPhotoSaveLocation,
     * which is called in normal mode and on reset.
     */
    private var signatureDirectory: File = getSignatureDirectory(registrationId)

    /**
     * Inflated eagerly, so all the view fields below can look up their children from it during
     * construction.
     */
    private val layout: LinearLayout = View.inflate(context, R.layout.datafield_signature_v2, null) as LinearLayout

    private val fieldLabel: TextView = layout.findViewById(R.id.df_title)
    private val signatureImageView: ImageView
    private val signatureNameEditText: EditText = layout.findViewById(R.id.signature_name_edit_text)
    private val useLoginNameCheckBox: CheckBox
    private val signButton: Button

    init {
        this.registrationId = registrationId

        fieldId = fieldSettings.id
        dfTypeId = 36

        setAvailableDataFieldAttributes()

        // Must run before the mode branch below, because it sets isDigitalSignature and
        // fetchLocationAndShowInConfirmedView.
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)

        signatureImageView = layout.findViewById(R.id.signature_image)
        useLoginNameCheckBox = layout.findViewById(R.id.use_login_name_checkbox)

        signButton = layout.findViewById(R.id.sign_order_button)

        // In digital mode the name comes from the login, so drawing and name entry are hidden and
        // signing is allowed at once.
        if (isDigitalSignature) {
            // Digital signature only
            signatureImageView.visibility = View.GONE
            signatureNameEditText.visibility = View.GONE
            useLoginNameCheckBox.visibility = View.GONE

            val signatureExplanationTextView = layout.findViewById<TextView>(R.id.signature_explanation_text_view)

            signatureExplanationTextView.text = customText.getText(
                "DIGITAL_SIGNATURE_EXPLANATION_TEXT",
                context,
                R.string.sign_digitally_explanation
            )
            signatureExplanationTextView.visibility = View.VISIBLE
            enableSignButton()
        } else {
            // Normal signature
            setPhotoSaveLocation(registrationId)

            signatureImageView.setOnClickListener {
                clearFocusOnEditText(context)
                // Extras carry the registration, the current file name (so an existing drawing can
                // be reused), the field id and type 36, which matches dfTypeId. Request code 1 is
                // used for the result.
                val intent = Intent(this.context, SignatureActivity::class.java)

                val bundle = Bundle()
                bundle.putString("registrationId", this.registrationId)
                bundle.putString("signatureFileName", signatureValue.FileName)
                bundle.putInt("dfId", fieldId)
                bundle.putInt("type", 36)
                intent.putExtras(bundle)
                (this.context as Activity).startActivityForResult(intent, 1)
            }

            signatureNameEditText.apply {
                setHint(R.string.initials_or_name)
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // The button is disabled only when both the name and the image are empty
                        // and it is currently enabled. For example, typing "A" enables it, and
                        // clearing back to "" with no drawn image disables it again.
                        if (s.toString().isEmpty() && signatureValue.FileName.isEmpty() && signButton.isEnabled) {
                            disableSignButton()
                        } else {
                            enableSignButton()
                        }

                        // Any text that differs from the login name unticks the checkbox. Ticking
                        // it writes fullName, which matches, so the box stays ticked.
                        if (fullName != s.toString()) {
                            useLoginNameCheckBox.isChecked = false
                        }
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                })

            }

            // Unticking does not clear the name that was filled in.
            useLoginNameCheckBox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    signatureNameEditText.setText(fullName)
                }
            }
        }

        signButton.setOnClickListener {
            confirmSignature()
        }

        // The view must be assigned before setMandatoryForField, which finds the title through
        // super.getView().
        view = layout

        setMandatoryForField(isMandatory)

        // A read-only field disables every input. Otherwise inputs are enabled only while nothing
        // has been signed yet.
        configureReadOnlyView()
    }

    /**
     * Only the positive button commits anything. Cancelling leaves the value and the views
     * unchanged.
     */
    private fun confirmSignature() {
        AlertDialog.Builder(context).setTitle(
            customText.getText(
                "CONFIRM_SIGNATURE_DIALOG_TITLE",
                context,
                R.string.confirm_signature_title
            )
        ).setMessage(
            customText.getText(
                "CONFIRM_SIGNATURE_DIALOG_TEXT",
                context,
                R.string.confirm_signature_message
            )
        ).setPositiveButton(
            R.string.confirm_signature_yes_button
        ) { _, _ ->
            if (isDigitalSignature) {
                signatureValue.SignedName = fullName
            } else {
                // In normal mode this may be an empty string when only a drawing was made.
                signatureValue.SignedName = signatureNameEditText.text.toString()
            }

            // Stored in ISO format so that showSummary can parse it back with the same pattern.
            val simpleDateFormat = SimpleDateFormat(Config.DATETIME_FORMAT_ISO)
            signatureValue.SignedDate = simpleDateFormat.format(Date())

            if (fetchLocationAndShowInConfirmedView) {
                // Uses only the last known GPS fix and never requests a new one. If there is no
                // fix, SignedLocation keeps its previous value.
                val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                val location = manager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (location != null) {
                    signatureValue.SignedLocation = "${location.latitude}, ${location.longitude}"
                }
            }

            signatureValue.HasSigned = true

            // value holds the whole SignatureValue as JSON, and getValueForField returns exactly
            // this string.
            value = Gson().toJson(signatureValue)

            showSummary()
            userChangedData = true
        }.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }.show()
    }

    private fun setAvailableDataFieldAttributes() {
        hasIsReq = true
        hasReadOnly = true
        hasOverrideUi = true
        hasFontSize = true
        hasFontColor = true
        hasTitleBackColor = true
        hasRememberLastValue = true
    }

    /**
     * Points the field at a new registration's folder and creates the folder if it does not exist.
     */
    private fun setPhotoSaveLocation(registrationId: String?) {
        this.registrationId = registrationId
        signatureDirectory = getSignatureDirectory(registrationId)

        if (!signatureDirectory.exists()) {
            signatureDirectory.mkdirs()
        }
    }

    private fun getSignatureDirectory(registrationId: String?): File {
        // For example, registration "abc" gives <external Documents dir>/Signatures/abc/.
        return File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/Signatures/" + registrationId + "/")
    }

    private fun setImage() {
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, and that leaves
        // the image view empty.
        signatureImageView.setImageBitmap(BitmapFactory.decodeFile(signatureDirectory.absolutePath + "/" + signatureValue.FileName))
    }

    override fun getValueForField(): String {
        return value
    }

    /**
     * Clears the data, the inputs and the image, then moves the image folder to newRegId. After
     * that, the sign button is disabled and the summary is hidden, so the field looks unsigned.
     */
    override fun reSet(newRegId: String) {
        signatureValue = SignatureValue("", "", "", false, "")
        signatureNameEditText.setText("")
        useLoginNameCheckBox.isChecked = false
        setPhotoSaveLocation(newRegId)
        signatureImageView.setImageDrawable(null)

        // The field is invalid until it is validated again.
        isValid = false
        value = ""

        // Reset the views
        if (!isReadOnly) {
            enableViews()
        }

        disableSignButton()
        hideSummary()
    }

    override fun validate() {
        // Only a mandatory, visible field needs a completed signature. Drawing or typing without
        // confirming still counts as invalid.
        isValid = if (isMandatoryAndVisible) {
            signatureValue.HasSigned
        } else {
            true
        }
    }

    /**
     * Empty input keeps the current signatureValue. If Gson returns null or throws a parse error,
     * the previous value is kept and the error is logged.
     */
    override fun setValueForField(value: String) {
        if (value.isNotEmpty()) {
            val signatureValueType = object : TypeToken<SignatureValue>() {}.type
            signatureValue = try {
                Gson().fromJson(value, signatureValueType) ?: signatureValue
            } catch (e: JsonParseException) {
                LogUtility.e(TAG, e)
                signatureValue
            }

            // In digital mode the name and image views are hidden, so they are not filled.
            if (!isDigitalSignature) {
                signatureNameEditText.setText(signatureValue.SignedName)

                if (signatureValue.FileName.isNotEmpty()) {
                    setImage()
                }
            }
        }

        // value is updated only for a signed JSON string. An unsigned draft only restores the
        // inputs and the button state.
        if (signatureValue.HasSigned) {
            showSummary()
            this.value = value
        } else {
            if (signatureIsFilledIn() && !isReadOnly) {
                enableSignButton()
            } else {
                if (!isDigitalSignature) disableSignButton()
            }
        }
    }

    /**
     * Locks the inputs, then fills the summary. The name line is hidden if the name is empty, and
     * a date that cannot be parsed shows wrong_date_format.
     */
    private fun showSummary() {
        disableViews()

        val summaryView = layout.findViewById<LinearLayout>(R.id.signed_summary_view)
        summaryView.visibility = View.VISIBLE
        val signedNameTextView = summaryView.findViewById<TextView>(R.id.summary_signed_name)
        if (signatureValue.SignedName.isNotEmpty()) {
            val signedText = context.getString(R.string.signed_by, signatureValue.SignedName)
            signedNameTextView.text = signedText
            signedNameTextView.visibility = View.VISIBLE
        } else {
            signedNameTextView.visibility = View.GONE
        }
        val signedDateTextView = summaryView.findViewById<TextView>(R.id.summary_signed_date_time)
        try {
            val outputFormat = SimpleDateFormat(Config.DATETIME_FORMAT_WITHOUT_SEC)
            val inputFormat = SimpleDateFormat(Config.DATETIME_FORMAT_ISO)
            val date = inputFormat.parse(signatureValue.SignedDate)
            val formattedString = context.getString(R.string.signed_date, outputFormat.format(date!!))
            signedDateTextView.text = formattedString
        } catch (e: Exception) {
            LogUtility.e(TAG, e)
            signedDateTextView.text = context.getString(R.string.wrong_date_format)
        }
        // The location line is shown only when a location was stored. hideSummary hides it again
        // for the next registration.
        if (signatureValue.SignedLocation.isNotEmpty()) {
            val locationTextView = summaryView.findViewById<TextView>(R.id.summary_signed_location)
            locationTextView.text = context.getString(R.string.signed_location, signatureValue.SignedLocation)
            locationTextView.visibility = View.VISIBLE
        }
    }

    private fun hideSummary() {
        val summaryView = layout.findViewById<LinearLayout>(R.id.signed_summary_view)
        summaryView.visibility = View.GONE
        summaryView.findViewById<TextView>(R.id.summary_signed_location).visibility = View.GONE
    }

    /**
     * Records the file name of a drawn image and enables signing. A null name is logged and
     * changes nothing.
     */
    fun setImageWithName(signatureFileName: String?) {
        if (signatureFileName != null) {
            signatureValue.FileName = signatureFileName
            setImage()
            enableSignButton()
        } else {
            LogUtility.e(TAG, "Called setImageWithName with null value")
        }
    }

    override fun setMandatoryForField(isMandatory: Boolean) {
        super.setMandatoryForField(isMandatory)
        // Marks the title as required when the field is mandatory.
        val textView = super.getView().findViewById<TextView>(R.id.df_title)
        setRequiredTitle(textView!!, isMandatory)
    }

    override fun configureReadOnlyView() {
        if (isReadOnly) {
            disableViews()
        } else {
            if (!signatureValue.HasSigned) {
                enableViews()
            }
        }
    }

    private fun disableViews() {
        signatureImageView.isEnabled = false
        signatureNameEditText.isEnabled = false
        signatureNameEditText.background =
            ResourcesCompat.getDrawable(context.resources, R.drawable.shape_rounded_corners_grey, null)
        fieldLabel.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
        useLoginNameCheckBox.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
        useLoginNameCheckBox.isEnabled = false

        disableSignButton()
    }

    private fun enableViews() {
        signatureImageView.isEnabled = true
        signatureNameEditText.isEnabled = true
        signatureNameEditText.background =
            ResourcesCompat.getDrawable(context.resources, R.drawable.shape_rounded_corners_purple, null)
        fieldLabel.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        useLoginNameCheckBox.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        useLoginNameCheckBox.isEnabled = true

        // Re-enabling the inputs turns the sign button back on only if a name or an image is
        // already there.
        if (signatureIsFilledIn()) {
            enableSignButton()
        }
    }

    private fun enableSignButton() {
        signButton.isEnabled = true
        signButton.setBackgroundResource(R.drawable.shape_rounded_corner_button_yellow)
    }

    private fun disableSignButton() {
        signButton.isEnabled = false
        signButton.setBackgroundResource(R.drawable.shape_rounded_corner_button_grey)
    }

    /**
     * True if either a typed name or a drawn image exists.
     */
    private fun signatureIsFilledIn(): Boolean {
        return signatureNameEditText.text.isNotEmpty() || signatureValue.FileName.isNotEmpty()
    }

    override fun configureDataFieldBasedOnAttributes(
        ignoreAttributes: IntArray?,
        fieldSettings: FieldSettings,
        tag: String
    ) {
        // The base class handles the shared attributes. Only keys 58 and 59 are read here.
        super.configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)

        val db = DatabaseHelper.getInstance(context).myWritableDatabase

        // Walks each attribute row for this field. An attribute counts as on only when its value
        // column equals 1.
        val attributes = DataFieldAttributeDao.getAttributes(ignoreAttributes, fieldId, db, TAG)!!

        if (attributes.moveToFirst()) {
            do {
                val attrKey =
                    attributes.getInt(attributes.getColumnIndexOrThrow("DataFieldAttributeKey"))

                // 58: digital-only signature, 59: store the GPS location when signing
                when (attrKey) {
                    58 -> isDigitalSignature = getValueColumnValueAsInt(attributes) == 1
                    59 -> fetchLocationAndShowInConfirmedView = getValueColumnValueAsInt(attributes) == 1
                }
            } while (attributes.moveToNext())
        }
        // The cursor is closed once all rows have been read.
        attributes.close()
    }

    companion object {
        private const val TAG = "SignatureV2"
    }
}

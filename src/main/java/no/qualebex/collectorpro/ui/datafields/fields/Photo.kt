/*
 * Builds a photo field whose value is the comma-joined list of photo file names for one
 * registration. The camera button starts CameraActivity and the gallery button starts
 * PhotoGalleryActivity, using the companion's request codes. Results come back through
 * addPhotoFileName or setValueForField, which keep the photo count on the gallery button current.
 * Photos belong to a folder per registration under the app's external Pictures directory, created
 * at construction and on every reSet. A preview field is forced read-only and hides the camera
 * button.
 */
package no.qualebex.collectorpro.ui.datafields.fields

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.io.File
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.datafields.subactivities.camera.CameraActivity
import no.qualebex.collectorpro.ui.datafields.subactivities.gallery.PhotoGalleryActivity

class Photo(
    context: Context,
    fieldSettings: FieldSettings,
    registrationId: String,
    ignoreAttributes: IntArray?,
    isPreviewField: Boolean = false
) : Field(context, fieldSettings) {

    private var registrationId: String = ""
    /**
     * Folder ending in the registration id; it is recomputed on reSet.
     */
    private var qualebexFolder: File
    private val photoLabel: TextView

    private val photoGalleryButton: Button
    private val takePhoto: Button
    /**
     * Names keep their insertion order, and duplicates are kept.
     */
    private var photoFileNames: ArrayList<String>

    init {
        this.registrationId = registrationId
        photoFileNames = ArrayList()
        qualebexFolder = getQualebexFolder(this.registrationId)

        fieldId = fieldSettings.id
        setDfTypeId(6)
        setPhotoSaveLocation(this.registrationId)
        setAvailableDataFieldAttributes()

        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)

        // Set after the attributes are applied, so a preview field stays read-only whatever its
        // settings say.
        if (isPreviewField) {
            isReadOnly = true
        }

        val layout = View.inflate(context, R.layout.datafield_photo, null) as LinearLayout
        photoLabel = layout.findViewById(R.id.df_title)
        photoGalleryButton = layout.findViewById(R.id.photo_gallery)
        takePhoto = layout.findViewById(R.id.photo_take)
        // takePhoto must already be assigned, because this call also sets its listener.
        setButtonListeners(photoGalleryButton)

        view = layout

        // A preview field only sets the title text; it skips read-only styling, mandatory marking
        // and UI overrides.
        if (isPreviewField) {
            takePhoto.visibility = View.GONE
            photoLabel.text = fieldSettings.title
        } else {
            configureReadOnlyView()
            setMandatoryForField(isMandatory)
            overrideUiWhenSet(fieldSettings, photoLabel)
        }

        setNumberOfPhotosIndicator()
    }

    private fun setButtonListeners(photoGalleryButton: Button) {
        photoGalleryButton.setOnClickListener {
            clearFocusOnEditText(context)
            val intent = Intent(context, PhotoGalleryActivity::class.java)
            val bundle = Bundle()
            bundle.putString("registrationId", registrationId)
            // Passes the current comma list and the read-only flag. The gallery button stays
            // enabled even when the field is read-only.
            bundle.putString("images", getValueForField())
            bundle.putInt("dfId", fieldSettings.id)
            bundle.putBoolean("readOnly", isReadOnly)
            intent.putExtras(bundle)
            (context as Activity).startActivityForResult(intent, PHOTO_FIELD_REQUEST_CODE_GALLERY)
        }

        takePhoto.setOnClickListener {
            clearFocusOnEditText(context)
            // Only the camera path marks the data as changed by the user.
            userChangedData = true
            val intent = Intent(context, CameraActivity::class.java)
            val bundle = Bundle()
            bundle.putString("registrationId", registrationId)
            bundle.putString("camType", "registration")
            bundle.putInt("dfId", fieldSettings.id)
            bundle.putBoolean("isIndependentGps", independentGps)
            intent.putExtras(bundle)
            (context as Activity).startActivityForResult(intent, PHOTO_FIELD_REQUEST_CODE)
        }
    }

    private fun setAvailableDataFieldAttributes() {
        setHasIsReq(true)
        setHasReadOnly(true)
        setHasIndependentGPS(true)
        setHasOverrideUi(true)
        setHasFontSize(true)
        setHasFontColor(true)
        setHasTitleBackColor(true)
        setHasRememberLastValue(true)
    }

    private fun setPhotoSaveLocation(registrationId: String) {
        this.registrationId = registrationId
        qualebexFolder = getQualebexFolder(registrationId)
        if (!qualebexFolder.exists()) {
            qualebexFolder.mkdirs()
        }
    }

    /**
     * For example, registration r1 gives "<external Pictures dir>/r1/".
     */
    private fun getQualebexFolder(registrationId: String): File {
        return File(
            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
                    + "/"
                    + registrationId
                    + "/"
        )
    }

    override fun isEmpty(): Boolean {
        return getValueForField() == ""
    }

    override fun getValueForField(): String {
        // For example, [a.jpg, b.jpg] gives "a.jpg,b.jpg", and an empty list gives "", which is
        // what isEmpty tests for.
        return photoFileNames.joinToString(",")
    }

    override fun reSet(newRegId: String) {
        // Photos are cleared whatever the retain setting, and the save folder moves to the new
        // registration.
        photoFileNames = ArrayList()
        setPhotoSaveLocation(newRegId)
        isValid = false
        setNumberOfPhotosIndicator()
    }

    override fun validate() {
        // Valid when the field is not both mandatory and visible, or when at least one photo is
        // listed.
        isValid = !isMandatoryAndVisible() || photoFileNames.size > 0
    }

    override fun setValueForField(value: String) {
        photoFileNames.clear()
        // Blank segments are dropped, so ",a.jpg,,b.jpg" yields two names. Each name refreshes the
        // count, and the count is refreshed once more at the end.
        value.split(',').filter { it.isNotBlank() }.forEach { addPhotoFileName(it) }
        setNumberOfPhotosIndicator()
    }

    fun addPhotoFileName(photoFileName: String) {
        photoFileNames.add(photoFileName)
        setNumberOfPhotosIndicator()
    }

    private fun setNumberOfPhotosIndicator() {
        photoGalleryButton?.let {
            // The button shows the number of photos, not their names.
            it.text = photoFileNames.size.toString()
        }
    }

    override fun setMandatoryForField(isMandatory: Boolean) {
        super.setMandatoryForField(isMandatory)

        val textView = view.findViewById<TextView>(R.id.df_title)
        setRequiredTitle(textView, isMandatory)
    }

    override fun configureReadOnlyView() {
        if (isReadOnly) {
            photoLabel.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
            // Read-only disables the camera button and tints it as disabled; the editable branch
            // re-enables it and removes the tint.
            takePhoto.isEnabled = false
            takePhoto.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.field_disabled)
            )
        } else {
            photoLabel.setTextColor(
                ContextCompat.getColor(context, android.R.color.white)
            )
            takePhoto.isEnabled = true
            takePhoto.backgroundTintList = null
        }
    }

    companion object {
        private const val TAG = "Photo"
        /**
         * Request codes under which the hosting Activity receives the camera result (6) and the
         * gallery result (9).
         */
        const val PHOTO_FIELD_REQUEST_CODE: Int = 6
        const val PHOTO_FIELD_REQUEST_CODE_GALLERY: Int = 9
    }
}

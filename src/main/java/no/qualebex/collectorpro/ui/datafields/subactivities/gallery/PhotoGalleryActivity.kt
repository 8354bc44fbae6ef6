package no.qualebex.collectorpro.ui.datafields.subactivities.gallery

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowInsets
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.IOException
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.utilities.FileUtility

/**
 * 
 * This activity manages a thumbnail gallery with resolution specific for device
 * Picked photos are copied into the app's external pictures folder under registrationId/
 * You can delete a photo. Names of corresponding photo files are returned as a single string:<name1>,<name2>,...,<nameN>,
 *
 */
class PhotoGalleryActivity : AppCompatActivity() {
    private val imageList: MutableList<String> = ArrayList() // List of photo file names
    private var readOnly: Boolean = false

    // grid properties
    private var numberOfColumns = 0
    private var thumbnailSize = 0 // in pixels

    private lateinit var thumbnailFragment: ThumbnailFragment
    private var registrationId: String? = null // used to create a folder registrationId/ for photos
    private lateinit var qualebexFolder: File
    private var dfId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.photogalery)

        // Receiving data from the calling activity
        val extras = intent.extras!!
        registrationId = extras.getString("registrationId")
        // After recreation the saved list takes priority over the intent extra, so imports and
        // deletions made since launch are kept.
        val images =
            if (savedInstanceState != null)
                savedInstanceState.getString("images")
            else
                extras.getString("images")

        dfId = extras.getInt("dfId")
        // Read only mode
        readOnly = extras.getBoolean("readOnly")

        // An empty string yields an empty list. Empty pieces from split are dropped, so "a,b,"
        // gives ["a", "b"].
        if (images != null && images != "") imageList.addAll(images.split(",").filter { it.isNotEmpty() })

        // qualebex picture folder
        qualebexFolder =
            File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString() + "/" + registrationId + "/")
        qualebexFolder.mkdirs() // create folder
        LogUtility.i(TAG, "qualebexFolder: " + qualebexFolder.absolutePath)

        // Handle doneBtn and importBtn  buttons
        val doneBtn = findViewById<Button>(R.id.photogall_btn_done)
        doneBtn.setOnClickListener {
            updateImagesAndCloseActivity()
        }

        val importBtn = findViewById<Button>(R.id.photogall_btn_import)
        importBtn.setOnClickListener { // Import
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            intent.putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf("image/jpeg", "image/png")
            )
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            startActivityForResult(intent, REQUEST_PICK_FILE)
        }
        if (readOnly) {
            importBtn.visibility = View.GONE
        }

        // determine number of columns for the grid depending on orientation landscape or portrait
        numberOfColumns =
            if (this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                this.resources.getInteger(R.integer.numberOfThumbnailColumnsInLandscape)
            else
                this.resources.getInteger(R.integer.numberOfThumbnailColumnsInPortrait)

        // Compute thumbnailSize
        thumbnailSize = (calculateScreenWidth() / numberOfColumns) - 16 * 2

        thumbnailFragment = ThumbnailFragment().apply {
            arguments = Bundle().apply {
                putInt("NUMBER_OF_COLUMNS", numberOfColumns)
                putInt("THUMBNAIL_WIDTH_HEIGHT", thumbnailSize)
                putBoolean("READ_ONLY", readOnly)
                putString("REGISTRATION_ID", registrationId)
                // The fragment receives the same string used to fill imageList, so the grid and
                // the list start out in sync.
                putString("IMAGES_STRING", images)
            }
        }
        // Add the fragment to the 'container' FrameLayout
        supportFragmentManager.beginTransaction()
            .replace(R.id.gallery_thumbnail_fragment_container, thumbnailFragment).commit()
    }

    /**
     * Back returns the current list as RESULT_OK, the same as the done button, instead of
     * cancelling.
     */
    override fun onBackPressed() {
        updateImagesAndCloseActivity()
    }

    private fun updateImagesAndCloseActivity() {
        // Every name is followed by a comma, so ["a", "b"] gives "a,b," and an empty list gives
        // "".
        var images = ""
        for (img in imageList) {
            images += img
            images += ","
        }
        // sending data back
        val intent = Intent()
        val b = Bundle()
        b.putInt("dfId", dfId)
        b.putInt("type", 6)
        b.putString("value", images)
        intent.putExtras(b)
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun calculateScreenWidth(): Int {
        // On API 30+ the left and right system bar insets are subtracted from the window width.
        // Older versions use the full display width.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = this.windowManager.currentWindowMetrics
            val insets =
                windowMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            windowMetrics.bounds.width() - insets.left - insets.right
        } else {
            val displayMetrics = DisplayMetrics()
            this.windowManager.defaultDisplay.getMetrics(displayMetrics)
            displayMetrics.widthPixels
        }
    }

    /**
     * For REQUEST_TAKE_PHOTO only RESULT_IMAGE_DELETED is acted on. The removed name arrives in
     * the "imageName" extra.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_TAKE_PHOTO -> {
                if (resultCode == RESULT_IMAGE_DELETED) {
                    val b = data!!.extras
                    val newPhotoFileName = b!!.getString("imageName")
                    deletePhotoFileName(newPhotoFileName)
                    thumbnailFragment.loadThumbnails(imageList)
                }
            }

            REQUEST_PICK_FILE -> if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Multiple picks arrive in clipData. A single pick may arrive only in data, so
                    // both are checked.
                    if (data.clipData != null) { // mutiple chosen
                        for (i in 0 until data.clipData!!.itemCount) {
                            processSelectedFile(data.clipData!!.getItemAt(i).uri)
                        }
                    } else if (data.data != null) { // only one file was chosen
                        val selectedImage = data.data
                        processSelectedFile(selectedImage)
                    } else {
                        Toast.makeText(
                            this, "You haven't picked an image", Toast.LENGTH_LONG
                        ).show()
                    }
                    // The grid is reloaded once, after all picked files have been copied.
                    thumbnailFragment.loadThumbnails(imageList)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Copies one picked image into qualebexFolder as registrationId_millis.ext. Any failure is
     * logged and the name is not added. The descriptor is closed in every case.
     */
    private fun processSelectedFile(selectedImage: Uri?) {
        var parcelFileDescriptor: ParcelFileDescriptor? = null
        try {
            // Get the file descriptor from Uri
            parcelFileDescriptor = contentResolver.openFileDescriptor(selectedImage!!, "r")
            val fileDescriptor = parcelFileDescriptor!!.fileDescriptor
            // copy file into the registration folder with name: registrationId_timeMillis.extension
            val out = registrationId + "_" + System.currentTimeMillis() + "." + getExtension(
                selectedImage
            )
            val destF = "$qualebexFolder/$out"
            val destFile = File(destF) // my file
            // save picture under this name
            FileUtility.fileCopy(fileDescriptor, destFile)
            // The name is added only after the copy has returned without throwing.
            imageList.add(out)
        } catch (e: Exception) {
            LogUtility.e(TAG, e)
        } finally {
            // Close file descriptor
            try {
                parcelFileDescriptor?.close()
            } catch (e: IOException) {
                LogUtility.e(TAG, e)
            }
        }
    }

    private fun getExtension(uri: Uri): String? {
        val mime = MimeTypeMap.getSingleton()
        return mime.getExtensionFromMimeType(contentResolver.getType(uri))
    }

    /**
     * Removes only the first entry equal to the name. A null or unknown name leaves the list
     * unchanged.
     */
    private fun deletePhotoFileName(photoFileName: String?) {
        val size = imageList.size
        for (i in 0 until size) {
            if (imageList[i] == photoFileName) {
                imageList.removeAt(i)
                break
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Unlike updateImagesAndCloseActivity, join adds no trailing comma: ["a", "b"] gives
        // "a,b".
        val images = TextUtils.join(",", imageList)
        outState.putString("images", images)
    }

    companion object {
        private const val TAG = "PhotoGalleryActivity"
        private const val REQUEST_TAKE_PHOTO = 1
        private const val REQUEST_PICK_FILE = 2

        /**
         * PhotoFullScreenActivity returns this code after deleting a photo file.
         */
        const val RESULT_IMAGE_DELETED = 9
    }
}

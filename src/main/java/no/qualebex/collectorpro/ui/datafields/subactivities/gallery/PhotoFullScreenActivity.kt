/*
 * Shows one image file, located by the directory and name passed in the launching intent, in a
 * zoomable view. The image is decoded at reduced size and turned upright from its EXIF orientation
 * tag. If decoding fails, the activity shows a message and closes. Unless the intent sets
 * read-only, a delete button asks for confirmation, deletes the file and returns its name with
 * PhotoGalleryActivity.RESULT_IMAGE_DELETED so the caller can drop it from its list.
 */
package no.qualebex.collectorpro.ui.datafields.subactivities.gallery

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.exifinterface.media.ExifInterface
import com.github.chrisbanes.photoview.PhotoView
import java.io.File
import java.io.IOException
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility

class PhotoFullScreenActivity : AppCompatActivity() {
    private var imageName: String? = null
    private var imagePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = this
        setContentView(R.layout.photofullscreen)

        var myBitmap: Bitmap? = null

        // The intent must carry extras, because the "!!" throws when it has none.
        val extras = intent.extras!!
        imageName = extras.getString("imageName")
        imagePath = extras.getString("imagePath")
        val readOnly = extras.getBoolean("readOnly")

        val imageView = findViewById<PhotoView>(R.id.photofulls_iv)
        val options = BitmapFactory.Options()
        // A sample size of 2 keeps every second pixel in each dimension, so a 4000x3000 file
        // decodes to 2000x1500, a quarter of the memory.
        options.inSampleSize = 2
        myBitmap = BitmapFactory.decodeFile("$imagePath/$imageName", options)

        // decodeFile returns null when the file is missing or is not a readable image.
        if (myBitmap == null) {
            Toast.makeText(
                context, getString(R.string.could_not_decode_image), Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }

        try {
            // Reading EXIF data from saved image file
            val exif = ExifInterface("$imagePath/$imageName")

            // Retrieving orientation information
            val exifOrientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            )
            // For example, ORIENTATION_ROTATE_90 gives 90, and the rotated copy built below has
            // its width and height swapped.
            val imageOrientation = setRotation(exifOrientation)
            val matrix = Matrix()
            if (imageOrientation.toFloat() != 0f) {
                matrix.preRotate(imageOrientation.toFloat())
            }

            val adjustedBitmap = Bitmap.createBitmap(
                myBitmap, 0, 0, myBitmap.width, myBitmap.height, matrix, true
            )

            imageView.setImageBitmap(adjustedBitmap)
        } catch (e: IOException) {
            LogUtility.e(TAG, e)
        }

        val delBtn = findViewById<Button>(R.id.photofulls_btn_del)

        delBtn.setOnClickListener {
            AlertDialog.Builder(context).setTitle(R.string.photo_fullscreen_msg_title).setMessage(
                    R.string.photo_fullscreen_delete_msg
                ).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(
                    R.string.yes
                ) { _, _ ->
                    try {
                        val fdelete = File("$imagePath/$imageName")
                        fdelete.delete()
                        // sending data back
                        val intent = Intent()
                        val b = Bundle()
                        b.putString("imageName", imageName)
                        intent.putExtras(b)
                        // The result carries only the deleted file's name, under the same
                        // "imageName" key that the gallery reads.
                        setResult(PhotoGalleryActivity.RESULT_IMAGE_DELETED, intent)
                        finish()
                    } catch (e: NullPointerException) {
                        LogUtility.e(TAG, e)
                    }
                }.setNegativeButton(R.string.no, null).show()
        }

        // Hiding the button is the only thing that blocks deletion in read-only mode.
        if (readOnly) {
            delBtn.visibility = View.GONE
        }
    }

    /**
     * Maps the EXIF orientation to clockwise degrees. Any other value, such as the mirrored or
     * undefined orientations, stays 0, so the image is shown unrotated.
     */
    private fun setRotation(exifOrientation: Int): Int {
        var rotate = 0
        when (exifOrientation) {
            ExifInterface.ORIENTATION_NORMAL -> rotate = 0
            ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90
            ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180
            ExifInterface.ORIENTATION_ROTATE_270 -> rotate = 270
        }
        return rotate
    }

    companion object {
        private const val TAG = "PhotoFullScreenActivity"
    }
}

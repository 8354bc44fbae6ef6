/*
 * Lets the user change a work order's status from a dialog. It reads its arguments, finds the
 * current status, and asks FunctionDao for a permission value for that status. The permission
 * value decides whether a spinner of allowed statuses and the comment and photo controls are
 * shown. Photos live in a folder named from the work order id and either the picked or the current
 * status, and the gallery button shows their count, refreshed after camera or gallery results.
 * Update passes the choice to StatusUtility.setStatus, notifies the listener and dismisses. Cancel
 * and onBackPressed delete the photos in the current folder first.
 */
package no.qualebex.collectorpro.ui.dialogs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import javax.inject.Inject
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.StatusDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.WorkOrderDao
import no.qualebex.collectorpro.domain.utilities.FileUtility
import no.qualebex.collectorpro.domain.utilities.PermissionUtility
import no.qualebex.collectorpro.domain.utilities.StatusUtility
import no.qualebex.collectorpro.domain.workday.WorkDayTracking
import no.qualebex.collectorpro.ui.datafields.subactivities.camera.CameraActivity
import no.qualebex.collectorpro.ui.datafields.subactivities.gallery.PhotoGalleryActivity

@AndroidEntryPoint(DialogFragment::class)
class ChangeStatusDialogFragment : Hilt_ChangeStatusDialogFragment() {
    private var workDayTracking: WorkDayTracking? = null

    @Inject lateinit var statusUploader: StatusUploader
    @Inject lateinit var workOrderUploader: WorkOrderUploader

    private lateinit var workOrderId: String
    /**
     * Function id used both for the permission lookup and for filtering the statuses offered in
     * the spinner.
     */
    private var funcNameId = 0
    /**
     * Chooses where currentStatus comes from in onCreateView and is passed on to
     * StatusUtility.setStatus.
     */
    private var funcType = 0
    private var dayStartStatus = 0
    private var dayEndStatus = 0
    private var permissionValue = 0
    /**
     * Status the work order has before any change; it names the image folder while nothing has
     * been picked.
     */
    private var currentStatus = 0
    /**
     * -1 means no status has been picked from the spinner; once one is picked this code replaces
     * currentStatus in folder and registration names.
     */
    private var selectedId = -1
    private var listener: OnStatusUpdateListener? = null
    private var edtComment: EditText? = null
    private lateinit var statusSpinner: Spinner
    private lateinit var photoGalleryButton: Button

    interface OnStatusUpdateListener {
        fun onStatusUpdated()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // This removes the title/heading
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        // Set background drawable programmatically
        if (activity != null) {
            dialog?.window?.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.shape_rounded_corners_solid_grey))
        }
        dialog?.setCanceledOnTouchOutside(false)//To prevent the dialog from getting dismissed onTouchOutside

        // Inflate the layout for this fragment
        workOrderId = requireArguments().getString(ARGUMENT_GUID)!!
        funcNameId = requireArguments().getInt(ARGUMENT_FUNCTION_NAME_ID)
        // Defaults to 3 when the argument is absent, which makes the current status come from the
        // database.
        funcType = requireArguments().getInt(ARGUMENT_FUNCTION_TYPE, 3)
        dayStartStatus = requireArguments().getInt(ARGUMENT_DAY_START_STATUS)
        dayEndStatus = requireArguments().getInt(ARGUMENT_DAY_END_STATUS)
        val view = inflater.inflate(R.layout.dialog_fragment_change_status, container, false)
        workDayTracking = WorkDayTracking(requireContext(), workOrderUploader)
        val wrapper = ScrollView(requireContext())
        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.VERTICAL
        wrapper.addView(layout)
        // Type 0 trusts the caller's ARGUMENT_CURRENT_STATUS and type 3 reads it from the work
        // order table; any other type leaves currentStatus at 0.
        when (funcType) {
            0 -> currentStatus = requireArguments().getInt(ARGUMENT_CURRENT_STATUS)
            3 -> {
                val db = DatabaseHelper.getInstance(requireContext()).myWritableDatabase
                currentStatus = WorkOrderDao.getCurrentStatusForWorkOrder(db, workOrderId)
            }
        }
        showFields(view)
        return view
    }

    private fun showFields(view: View) {
        // Computed once per view. It gates which sections are shown and is checked again inside
        // the button handlers.
        permissionValue = FunctionDao.getPermissionForStatus(
            DatabaseHelper.getInstance(requireContext()),
            funcNameId,
            currentStatus,
            TAG
        )
        if (PermissionUtility.hasStatusChangePermission(permissionValue)) {
            view.findViewById<View>(R.id.status_list_layout).visibility = View.VISIBLE
            statusSpinner = view.findViewById(R.id.status_spinner)
            val db = DatabaseHelper.getInstance(requireContext()).readableDatabase
            // The list depends on the day start and end statuses as well as the current one, so
            // those arguments shape what the user can pick.
            val statuses = StatusDao.getStatusesWithPermission(db, funcNameId, dayStartStatus, dayEndStatus, currentStatus)
            val dataAdapter =
                ArrayAdapter<Status>(requireContext(), R.layout.custom_spinner_item, statuses)
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            statusSpinner.adapter = dataAdapter
            statusSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                    // Stores the status code of the picked item rather than its position. This
                    // switches the image folder, so the photo count is recalculated for the new
                    // folder.
                    selectedId = (parent.getItemAtPosition(pos) as Status).status
                    setNumberOfPhotosIndicator()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        // Looked up unconditionally because setNumberOfPhotosIndicator writes its text; it only
        // gets a click handler when comments are allowed.
        photoGalleryButton = view.findViewById(R.id.status_gallery)
        if (PermissionUtility.hasCommentPermission(permissionValue)) {
            val buttonLayout = view.findViewById<LinearLayout>(R.id.status_image_buttons)
            buttonLayout.visibility = View.VISIBLE
            val imageIndicatorText = view.findViewById<TextView>(R.id.image_buttons_heading)
            imageIndicatorText.visibility = View.VISIBLE
            val commentLayout = view.findViewById<View>(R.id.status_comment_layout)
            commentLayout.visibility = View.VISIBLE
            edtComment = view.findViewById(R.id.status_comment)
            setNumberOfPhotosIndicator()
            photoGalleryButton.setOnClickListener {
                val imagesIntent = Intent(requireActivity(), PhotoGalleryActivity::class.java)
                val b = Bundle()
                // The id matches the folder name built by imagesPathname, e.g. work order "abc"
                // with nothing picked and current status 5 gives "abc-5".
                b.putString("registrationId", "$workOrderId-${if (selectedId == -1) currentStatus else selectedId}")
                b.putString("images", imageList)
                imagesIntent.putExtras(b)
                startActivityForResult(imagesIntent, PHOTO_GALLERY_REQUEST_CODE)
            }
            val photoButton = view.findViewById<Button>(R.id.status_take_photo)
            photoButton.setOnClickListener {
                // When the status can be changed, a status must be picked before taking photos.
                // The spinner is then locked so later photos cannot move to another status folder.
                val hasPermission = PermissionUtility.hasStatusChangePermission(permissionValue)
                if (hasPermission) {
                    if (selectedId == -1) {
                        Toast.makeText(requireActivity(), getString(R.string.select_the_status), Toast.LENGTH_LONG).show()
                        return@setOnClickListener
                    }
                    statusSpinner.isEnabled = false
                }
                val cameraIntent = Intent(requireActivity(), CameraActivity::class.java)
                val b = Bundle()
                b.putString("registrationId", "$workOrderId-${if (selectedId == -1) currentStatus else selectedId}")
                b.putString("camType", "status")
                b.putInt("dfId", 1)
                cameraIntent.putExtras(b)
                startActivityForResult(cameraIntent, PHOTO_TAKE_PICTURE_REQUEST_CODE)
            }
        }
        val updateButton = view.findViewById<Button>(R.id.status_update)
        updateButton.setOnClickListener {
            // Without status-change permission no status is required, and selectedId is passed on
            // as -1.
            if (PermissionUtility.hasStatusChangePermission(permissionValue)) {
                if (selectedId == -1) {
                    Toast.makeText(requireActivity(), getString(R.string.select_the_status), Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
            }
            // edtComment is only bound when comments are allowed, so an empty comment is sent
            // otherwise.
            val comment = if (edtComment != null)
                edtComment!!.text.toString()
            else
                ""

            StatusUtility.setStatus(requireContext(), workOrderId, selectedId, comment, funcType, true, false, statusUploader, TAG)
            listener!!.onStatusUpdated()
            dismiss()
        }
        val cancelButton = view.findViewById<Button>(R.id.status_cancel)
        cancelButton.setOnClickListener { cancelDialog() }
    }

    /**
     * Only the folder for the status selected at that moment is emptied; photos saved under other
     * status folders stay.
     */
    private fun cancelDialog() {
        deleteImages()
        dismiss()
    }

    private fun deleteImages() {
        val imageLocation = File(imagesPathname)
        LogUtility.i(TAG, "deleteImages() >> imageLocation: $imageLocation")
        FileUtility.deleteAllFiles(imageLocation)
    }

    /**
     * Comma-joined file names of the current folder, e.g. a.jpg and b.jpg give "a.jpg,b.jpg", or
     * an empty string when the folder is empty.
     */
    private val imageList: String
        get() {
            var ret = ""
            val fileList = imageFileList
            for (image in fileList) {
                ret = if (ret == "") image.name else "$ret,${image.name}"
            }
            if (fileList.size == 0) {
                LogUtility.i(TAG, "No images")
            } else {
                LogUtility.i(TAG, "Image names: $ret")
            }
            return ret
        }

    private val imageFileList: Array<File>
        get() {
            val imageLocation = File(imagesPathname)
            //noinspection ResultOfMethodCallIgnored
            imageLocation.mkdirs()
            return imageLocation.listFiles()!!
        }

    /**
     * Builds the external pictures path plus "<workOrderId>-<status>/", e.g. ".../abc-5/" while
     * nothing is picked and current status is 5.
     */
    private val imagesPathname: String
        get() {
            val pathnameBuilder = StringBuilder()
            pathnameBuilder.append("${requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/")
            pathnameBuilder.append("$workOrderId-")
            pathnameBuilder.append(if (selectedId == -1) currentStatus else selectedId)
            pathnameBuilder.append("/")
            return pathnameBuilder.toString()
        }

    /**
     * The button text is the number of files in the current status folder.
     */
    private fun setNumberOfPhotosIndicator() {
        val imageFiles = imageFileList
        val nr = imageFiles.size
        photoGalleryButton.text = nr.toString()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The count is refreshed only when the camera or gallery activity returns RESULT_OK;
        // cancelled results leave the old number shown.
        if ((requestCode == PHOTO_TAKE_PICTURE_REQUEST_CODE || requestCode == PHOTO_GALLERY_REQUEST_CODE)) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                setNumberOfPhotosIndicator()
            }
        }
    }

    /**
     * Not a framework override; the host has to call this so that backing out also deletes the
     * captured images.
     */
    fun onBackPressed() {
        cancelDialog()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A target fragment takes priority over the host context as the receiver of
        // onStatusUpdated; without one, the context must implement the interface or attaching
        // throws.
        if (targetFragment != null) {
            listener = targetFragment as OnStatusUpdateListener?
        } else {
            if (context is OnStatusUpdateListener) {
                listener = context
            } else {
                throw RuntimeException("$context must implement OnStatusUpdateListener")
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Spinner item pairing display text with a status code; ArrayAdapter shows toString, so rows
     * show only the text.
     */
    class Status(var text: String, var status: Int) {
        override fun toString(): String {
            return text
        }
    }

    companion object {
        const val TAG = "ChangeStatusDialogFragment"
        const val ARGUMENT_GUID = "ARGUMENT_GUID"
        const val ARGUMENT_FUNCTION_NAME_ID = "ARGUMENT_FUNCTION_NAME_ID"
        const val ARGUMENT_FUNCTION_TYPE = "ARGUMENT_FUNCTION_TYPE"
        const val ARGUMENT_CURRENT_STATUS = "ARGUMENT_CURRENT_STATUS"
        const val ARGUMENT_DAY_START_STATUS = "ARGUMENT_DAY_START_STATUS"
        const val ARGUMENT_DAY_END_STATUS = "ARGUMENT_DAY_END_STATUS"
        /**
         * Request codes that let onActivityResult tell camera and gallery results apart.
         */
        private const val PHOTO_TAKE_PICTURE_REQUEST_CODE = 1
        private const val PHOTO_GALLERY_REQUEST_CODE = 2
    }
}

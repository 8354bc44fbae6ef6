/*
 * Shows a dialog with the details of one map item, whose guid comes from the fragment arguments.
 * The item is loaded from FzAppDatabase and its JSON info is turned into text rows. Items whose
 * funcType is not 3 get thumbnail grids as child fragments and a status button. That button opens
 * ChangeStatusDialogFragment, which calls back into onStatusUpdated; this dialog then forwards the
 * call to its own listener and closes. Assigned work orders (funcType 3) get a button that reads
 * function settings from SQLite and opens the work order editor or its preview, depending on
 * status. Every item that parses gets a button that sends its coordinates to Google Maps.
 */
package no.qualebex.collectorpro.ui.dialogs

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentTransaction

import kotlinx.coroutines.runBlocking

import no.qualebex.collectorpro.Config
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.room.FzAppDatabase
import no.qualebex.collectorpro.domain.model.fzappdb.room.enteties.MapData
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.StatusDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.WorkOrderDao
import no.qualebex.collectorpro.ui.datafields.subactivities.gallery.ThumbnailFragment
import no.qualebex.collectorpro.ui.workorder.WorkOrderActivity
import no.qualebex.collectorpro.ui.workorder.WorkOrderPreviewActivity

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FlagDataInfoDialogFragment : DialogFragment(), ChangeStatusDialogFragment.OnStatusUpdateListener {

    /**
     * Set in onCreateView before displayData runs; displayData, openWorkOrder and both launch
     * methods all read it, so nothing may use it earlier.
     */
    private lateinit var guid: String
    private var listener: OnStatusUpdatedListener? = null
    private lateinit var db: SQLiteDatabase
    /**
     * Default of 150 px; onCreateView overwrites it before displayData passes it to each
     * ThumbnailFragment.
     */
    private var thumbnailWidthHeight = 150

    companion object {
        const val TAG = "FlagDataInfoDialogFragment"
        const val ARGUMENT_GUID = "ARGUMENT_GUID"
        private const val NUMBER_OF_COLUMNS_IN_THUMBNAIL_GRID = 4
        /**
         * Passed with setTargetFragment so the status dialog is tied to this fragment as its
         * target.
         */
        private const val CHANGE_STATUS_FRAGMENT_REQUEST_CODE = 1001
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        // Window features must be requested before the dialog content is set, so this runs first
        // in onCreateView.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        activity?.let {
            dialog?.window?.setBackgroundDrawable(ContextCompat.getDrawable(it, R.drawable.shape_rounded_corners_solid_grey))
        }


        // A missing ARGUMENT_GUID throws here, before any view is inflated.
        guid = requireArguments().getString(ARGUMENT_GUID)!!

// Thumbnail width calculation
        var displayMetrics = resources.displayMetrics
        val dpWidth = 350
        val numberOfColumns = NUMBER_OF_COLUMNS_IN_THUMBNAIL_GRID
        // Converts a fixed 350 dp width to pixels with rounding, then splits it over 4 columns
        // using integer division. At density 2.0 this gives 350*2+0.5 = 700.5, which becomes 700,
        // then 700/4 = 175, and 175-28 = 147 px. At density 3.0 it gives 1050/4 = 262, then 234
        // px.
        val thumbnailWidth = (dpWidth * displayMetrics.density + 0.5f).toInt() / numberOfColumns
        thumbnailWidthHeight = thumbnailWidth - 28
// // End of Thumbnail width calculation

        val view = inflater.inflate(R.layout.dialog_fragment_flag_datainfo, container, false)
        db = DatabaseHelper.getInstance(requireContext()).myWritableDatabase
        displayData(view)
        return view
    }

    private fun displayData(view: View) {

        // runBlocking holds the calling thread until the DAO query for this guid returns, so the
        // data is ready before any view is filled in.
        val mapData :MapData? = runBlocking {
            val fzAppDatabase = FzAppDatabase.getInstance(requireContext())
            fzAppDatabase.mapDataDao().getMapDataForGuid(guid)
        }


        // When no row matches the guid, the user sees a toast and the dialog closes before any
        // view is populated.
        if (mapData == null){
            LogUtility.e(TAG, "No map data found for guid: $guid")
            Toast.makeText(requireContext(), R.string.database_error, Toast.LENGTH_LONG).show()
            dismiss()
            return
        }


        // A missing key or malformed JSON ends up in the catch below. Rows already added stay on
        // screen, and any buttons after the failing point are never set up.
        try {
            // A null mapInfo throws a NullPointerException here, which the JSONException catch
            // does not handle.
            val mapInfo = JSONObject(mapData.mapInfo!!)
            val title = mapInfo.getString("Title")

            view.findViewById<TextView>(R.id.map_data_title).text = title
            val mapDataViewGroup = view.findViewById<LinearLayout>(R.id.map_data_view)

            val funcName = mapInfo.getString("FuncName")
            mapDataViewGroup.addView(createTextView("Type : $funcName"))

            val text = mapInfo.getString("Text")
            // "Text" holds a JSON array encoded as a string, so it is parsed a second time. Each
            // element becomes one TextView row.
            val textArr = JSONArray(text)
            for ( i in 0 until textArr.length()) {
                mapDataViewGroup.addView(createTextView(textArr.getString(i)))
            }

            // funcType 3 marks a work order; every other type takes this branch with images and a
            // status button.
            if (mapData.funcType != 3) {
                val imageInfoJsonArray = mapInfo.getJSONArray("ImageInfo")
                for (i in 0 until imageInfoJsonArray.length()){

                    val rowJSONObject = imageInfoJsonArray.getJSONObject(i)

                    val imageName = rowJSONObject.getString("Title")
                    val images = rowJSONObject.getJSONArray("Images")

                    val list = ArrayList<String>()
                    // This inner i shadows the outer loop index. Each image entry is stringified
                    // and later joined with commas for the thumbnail fragment.
                    for ( i in 0 until images.length()) {
                        list.add(images.get(i).toString())
                    }

                    // Entries with an empty Images array get neither a heading nor a grid.
                    if (list.size > 0) {
                        mapDataViewGroup.addView(createTextView(imageName))
                        val thumbnailFragment = ThumbnailFragment()
                        val arguments = Bundle()
                        arguments.putInt("NUMBER_OF_COLUMNS", NUMBER_OF_COLUMNS_IN_THUMBNAIL_GRID)
                        arguments.putInt("THUMBNAIL_WIDTH_HEIGHT", thumbnailWidthHeight)
                        arguments.putBoolean("READ_ONLY", true)
                        arguments.putString("REGISTRATION_ID", guid)
                        arguments.putString("IMAGES_STRING", list.joinToString(","))
                        thumbnailFragment.arguments = arguments

                        // Add a fragment
                        val fragmentContainer = FragmentContainerView(requireContext())
                        // Each grid needs its own generated id. If two containers shared an id,
                        // both replace calls would target the same container.
                        fragmentContainer.id = View.generateViewId()
                        fragmentContainer.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT)
                        mapDataViewGroup.addView(fragmentContainer)

                        // Using the child fragment manager ties each thumbnail grid's lifecycle to
                        // this dialog.
                        val gridChildTransaction: FragmentTransaction = childFragmentManager.beginTransaction()
                        gridChildTransaction.replace(fragmentContainer.id, thumbnailFragment)
                        gridChildTransaction.commit()
                    }
                }

                val setStatus = view.findViewById<Button>(R.id.map_set_status)
                setStatus.visibility = View.VISIBLE
                setStatus.setOnClickListener {

                    val changeStatusDialog = ChangeStatusDialogFragment()
                    val arguments = Bundle()
                    arguments.putString("ARGUMENT_GUID", guid)
                    // Sends the status captured when the dialog was built; the status is not
                    // re-read at click time.
                    arguments.putInt("ARGUMENT_CURRENT_STATUS", mapData.status)
                    arguments.putInt("ARGUMENT_FUNCTION_TYPE", mapData.funcType)
                    arguments.putInt("ARGUMENT_FUNCTION_NAME_ID", mapData.funcId)

                    changeStatusDialog.arguments = arguments
                    // The target fragment lets the status dialog call onStatusUpdated here. It is
                    // shown from the parent manager because this fragment is itself a dialog.
                    changeStatusDialog.setTargetFragment(this@FlagDataInfoDialogFragment, CHANGE_STATUS_FRAGMENT_REQUEST_CODE)
                    changeStatusDialog.show(parentFragmentManager, "Change Status Dialog Fragment")
                }
            } else{ // Workorder

                // The go-to-work-order button is shown only when this query reports that the work
                // order is assigned.
                val isWOAssigned = WorkOrderDao.isWorkOrderAssigned(
                        DatabaseHelper.getInstance(requireContext()).myWritableDatabase,
                        mapData.funcId, guid,"FlagDataInfoDialogFragment")


                if (isWOAssigned) {
                    val goToWorkOrder = view.findViewById<Button>(R.id.go_to_workorder)
                    goToWorkOrder.visibility = View.VISIBLE

                    goToWorkOrder.setOnClickListener {
                        // openWorkOrder starts an activity or shows a toast first, and the dialog
                        // is dismissed afterwards.
                        openWorkOrder(funcName,mapData.funcId)
                        dismiss()
                    }
                }
            }

            // Navigate button
            val navigate = view.findViewById<Button>(R.id.navigate)
            navigate.visibility = View.VISIBLE
            navigate.setOnClickListener {
                // Builds a turn-by-turn navigation URI such as q=59.9,10.7 and limits the intent
                // to the Google Maps package.
                val gmmIntentUri = Uri.parse("google.navigation:q=${mapData.lat},${mapData.lon}")
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                mapIntent.setPackage("com.google.android.apps.maps")
                startActivity(mapIntent)
                dismiss()
            }

        } catch (je: JSONException){
            LogUtility.e(TAG,je)
        }
    }

    /**
     * Reads the function's form settings, then picks the editor, the preview or a cancel toast
     * from the work order's current and latest status.
     */
    private fun openWorkOrder(functionName: String, functionId : Int) {
        // The columns are read without moving the cursor, so this relies on the DAO returning a
        // non-null cursor already positioned on the row.
        val cursor = FunctionDao.getFunctionForCreatedOrAcceptedStatuses(
                DatabaseHelper.getInstance(requireContext()), functionId, false, "FlagDataInfoDialogFragment"
        )!!

        val formId = cursor.getInt(cursor.getColumnIndexOrThrow("FormId"))
        val IsProjectRequired = cursor.getInt(cursor.getColumnIndexOrThrow("IsProjectRequired"))

        var IsFixedTitle = 0
        var ShowStatusOnMainForm = 0
        var DayStartStatus = 0
        var DayEndStatus = 0
        // These columns are optional. If getColumnIndexOrThrow fails for one of them, that column
        // and every column after it keep 0.
        try {
            IsFixedTitle = cursor.getInt(cursor.getColumnIndexOrThrow("IsFixedTitle"))
            ShowStatusOnMainForm = cursor.getInt(cursor.getColumnIndexOrThrow("ShowStatusOnMainForm"))
            DayStartStatus = cursor.getInt(cursor.getColumnIndexOrThrow("DayStartStatus"))
            DayEndStatus = cursor.getInt(cursor.getColumnIndexOrThrow("DayEndStatus"))
        } catch (e:Exception){
            LogUtility.e(TAG,e)
        }
        // The cursor is closed before the status queries, which use the same database helper.
        cursor.close()

        val dbWritable = DatabaseHelper.getInstance(requireContext()).myWritableDatabase

        val latestStatus = StatusDao.getLatestStatus(dbWritable, guid)


        // If the current status is at least ACCEPTED, then UPDATEDONWEB opens the preview flagged
        // as updated, CANCEL only shows a toast, and any other status opens the editor. Below
        // ACCEPTED, the preview always opens with isUpdated false.
        when {
            WorkOrderDao.getCurrentStatusForWorkOrder(dbWritable, guid) >= Config.Status.ACCEPTED.id -> {
                when (latestStatus) {
                    Config.Status.UPDATEDONWEB.id -> {
                        goToWorkOrderPreview(formId, functionName, functionId, IsProjectRequired,
                                IsFixedTitle, ShowStatusOnMainForm, DayStartStatus, DayEndStatus, latestStatus, true)
                    }
                    Config.Status.CANCEL.id -> {
                        Toast.makeText(requireActivity(), getString(R.string.this_has_been_cancelled_), Toast.LENGTH_LONG).show()
                    }
                    else -> {
                        // Go to workorder rapportform
                        goToWorkOrder(formId, functionName, functionId, IsProjectRequired,
                            IsFixedTitle, ShowStatusOnMainForm, DayStartStatus, DayEndStatus)
                    }
                }
            }
            else -> {
                goToWorkOrderPreview(formId, functionName, functionId, IsProjectRequired,
                    IsFixedTitle, ShowStatusOnMainForm, DayStartStatus, DayEndStatus, latestStatus, false)
            }

        }
    }

    /**
     * Opens WorkOrderActivity for an existing entry; isAddNew is false and the guid comes from
     * this dialog.
     */
    private fun goToWorkOrder(
            formId: Int,
            functionName: String,
            functionNameId: Int,
            isProjectRequired: Int,
            isFixedTitle: Int,
            showStatusOnMainForm: Int,
            dayStartStatus: Int,
            dayEndStatus: Int) {

        val intent = Intent(requireContext(), WorkOrderActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("formId", formId)
        bundle.putString("guid", guid)
        bundle.putString("functionName", functionName)
        bundle.putInt("funcNameId", functionNameId)
        // Integer flags from the database become booleans: 1 gives true and any other value gives
        // false.
        bundle.putBoolean("IsProjectRequired", isProjectRequired == 1)
        bundle.putBoolean("IsFixedTitle", isFixedTitle == 1)
        bundle.putBoolean("isAddNew", false)
        bundle.putInt("ShowStatusOnMainForm", showStatusOnMainForm)
        bundle.putInt("DayStartStatus", dayStartStatus)
        bundle.putInt("DayEndStatus", dayEndStatus)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    private fun goToWorkOrderPreview(
            formId: Int,
            functionName: String,
            functionNameId: Int,
            isProjectRequired: Int,
            isFixedTitle: Int,
            showStatusOnMainForm: Int,
            dayStartStatus: Int,
            dayEndStatus: Int,
            status:Int,
            isUpdated:Boolean) {

        val intent = Intent(requireContext(), WorkOrderPreviewActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("formId", formId)
        bundle.putString("guid", guid)
        bundle.putString("functionName", functionName)
        bundle.putInt("funcNameId", functionNameId)
        bundle.putBoolean("isAddNew", false)
        bundle.putBoolean("IsProjectRequired", isProjectRequired == 1)
        bundle.putBoolean("IsFixedTitle", isFixedTitle == 1)
        bundle.putInt("ShowStatusOnMainForm", showStatusOnMainForm)
        bundle.putInt("DayStartStatus", dayStartStatus)
        bundle.putInt("DayEndStatus", dayEndStatus)
        bundle.putInt("Status", status)
        // When isUpdated is false the key is left out entirely instead of being stored as false.
        if (isUpdated) {
            bundle.putBoolean("isUpdated",isUpdated)
        }
        intent.putExtras(bundle)
        // The preview activity is started with request code 1.
        startActivityForResult(intent, 1)
    }


    /**
     * Builds one text row at 20sp with small_spacing margins and weight 1, so it fills the
     * LinearLayout's width.
     */
    private fun createTextView(s:String):TextView {
        val textLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        val margin = resources.getDimension(R.dimen.small_spacing).toInt()
        textLayoutParams.setMargins(margin, margin, margin, margin)

        val textView = TextView(requireContext())
        textView.textSize = 20f
        textView.layoutParams = textLayoutParams
        textView.text = s
        return textView
    }


    /**
     * The on attach callback, which is called to give this DialogFragment a callback into
     * the target fragment or the containing activity.
     *
     * @param context The context, which must implement the callback when there is no target fragment
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A target fragment is cast without a check, so it must implement OnStatusUpdatedListener.
        // Otherwise the host context must implement it, or attaching fails with a
        // RuntimeException.
        listener = if (targetFragment != null) {
            targetFragment as OnStatusUpdatedListener
        } else {
            context as? OnStatusUpdatedListener
                ?: throw RuntimeException(
                    context.toString()
                            + " must implement OnStatusUpdatedListener"
                )
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach so the dialog does not keep a reference to a host it has left.
        listener = null
    }

    override fun onStatusUpdated() {
        // Relies on a listener being set in onAttach. After forwarding the update, the dialog
        // closes.
        listener!!.onStatusUpdated()
        dismiss()
    }

    /**
     * Implemented by the target fragment or host activity to learn that a status change made from
     * this dialog has completed.
     */
    interface OnStatusUpdatedListener {
        fun onStatusUpdated()
    }


}

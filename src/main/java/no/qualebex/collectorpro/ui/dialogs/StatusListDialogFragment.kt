/*
 * Shows a multiple-choice list of statuses read from the database for one function name id. Rows
 * are pre-checked from a comma-separated id argument, or all rows are checked, and the checked ids
 * go back to a listener as a comma-separated string. onAttach finds the listener in the target
 * fragment or the host context, and onDetach clears it. onCreateView builds the list from a cursor
 * that the adapter holds until onDestroyView releases it.
 */
package no.qualebex.collectorpro.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ListView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.cursoradapter.widget.CursorAdapter
import androidx.cursoradapter.widget.SimpleCursorAdapter
import androidx.fragment.app.DialogFragment
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.StatusDao

class StatusListDialogFragment : DialogFragment() {

    /**
     * Set in onAttach and nulled in onDetach; the confirm button dereferences it with !!, so a
     * listener must be attached when the click fires.
     */
    private var listener: OnStatusesSelectedListener? = null

    private lateinit var listView: ListView

    companion object {
        const val ARGUMENT_FUNCTION_NAME_ID = "ARGUMENT_FUNCTION_NAME_ID"
        const val ARGUMENT_SELECT_ALL = "ARGUMENT_SELECT_ALL"
        const val ARGUMENT_SELECTED = "ARGUMENT_SELECTED"

        const val TAG = "StatusListDialogFragment"
    }

    interface OnStatusesSelectedListener {
        fun onStatusesSelected(selectedStatuses: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        activity?.let { dialog?.window?.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.shape_rounded_corners_solid_grey)) }

        val functionNameId = requireArguments().getInt(ARGUMENT_FUNCTION_NAME_ID)
        // Comma-separated _id values, for example "2,5"; a missing argument gives an empty string,
        // which splits into one empty entry that the loop skips.
        val preSelected = requireArguments().getString(ARGUMENT_SELECTED, "")
        val selectAll = requireArguments().getBoolean(ARGUMENT_SELECT_ALL, false)

        val view = inflater.inflate(R.layout.dialog_fragment_status_list, container, false)

        listView = view.findViewById(R.id.status_list)
        val db = DatabaseHelper.getInstance(requireContext()).myWritableDatabase
        val cursor = StatusDao.getStatusListWithPermission(db, functionNameId)
        // With a null cursor the dialog shows an error toast and dismisses itself, returning the
        // inflated view with no adapter and no button handler set.
        if (cursor == null) {
            Toast.makeText(requireActivity(), R.string.database_error, Toast.LENGTH_LONG).show()
            dismiss()
            return view
        }

        // The cursor must have a "Name" column for the row text and an "_id" column, which
        // CursorAdapter uses as the item id that checkedItemIds reports later.
        val adapter = SimpleCursorAdapter(requireContext(), android.R.layout.simple_list_item_multiple_choice, cursor, arrayOf("Name"), intArrayOf(android.R.id.text1), CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER)
        listView.adapter = adapter
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE

        val selectedItems = preSelected.split(",")

        if (cursor.moveToFirst()) {
            for (i in 0 until cursor.count) {

                // With selectAll every position is checked without reading the cursor. Otherwise
                // each row's _id is compared with every pre-selected entry, so "2,5" checks the
                // rows whose _id is 2 or 5; a non-empty entry that does not parse as Int makes
                // toInt throw.
                if (selectAll) {
                    listView.setItemChecked(i, true)
                } else {
                    for (selectedItem: String in selectedItems) {
                        if (selectedItem.isNotEmpty() && selectedItem.toInt() == cursor.getInt(cursor.getColumnIndexOrThrow("_id"))) {
                            listView.setItemChecked(i, true)
                        }
                    }
                    cursor.moveToNext()
                }
            }
        }

        //Define Custom Buttons
        val select_status_button = view.findViewById<Button>(R.id.select_statuses_button)
        select_status_button.setOnClickListener {

            val selectedItems = StringBuilder()
            // Holds the _id values of the checked rows; for ids 3 and 7 the loop below builds
            // "3,7" with no trailing comma.
            val selectedIds = listView.checkedItemIds
            val lastIndex = selectedIds.size - 1
            for (i in selectedIds.indices) {
                selectedItems.append(selectedIds[i])
                if (i < lastIndex) {
                    selectedItems.append(",")
                }
            }

            // With nothing checked the dialog stays open and an alert asks the user to pick a
            // status.
            if (selectedItems.isEmpty()) {
                val builder = AlertDialog.Builder(requireContext())
                builder.setCancelable(true)
                builder.setNegativeButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                builder.setTitle(getString(R.string.please_select_status))
                builder.create().show()
            } else {
                listener!!.onStatusesSelected(selectedItems.toString())
                dismiss()
            }
        }

        return view
    }

    override fun onDestroyView() {
        (listView.adapter as? SimpleCursorAdapter)?.changeCursor(null)
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val listener: OnStatusesSelectedListener
        // A target fragment takes priority over the host and is cast without a check, so a target
        // that does not implement the interface throws ClassCastException here.
        if (targetFragment != null) {
            listener = targetFragment as OnStatusesSelectedListener
        } else {
            if (context is OnStatusesSelectedListener) {
                listener = context
            } else {
                throw RuntimeException("$context must implement OnStatusesSelectedListener")
            }
        }
        this.listener = listener
    }

    override fun onDetach() {
        super.onDetach()
        this.listener = null
    }
}

/*
 * Shows a multi-select checklist for one data field, fills it from rows read through
 * DataFieldListItemDao, and reports the checked row ids to the host activity. onAttach binds the
 * activity as listener. onCreateView reads the field id and any earlier selection from the
 * arguments, opens the database and calls setList to fill and pre-check the list. The select
 * button joins the checked ids into one comma-separated string, hands it to the listener and
 * dismisses. onDestroyView then releases the cursor held by the adapter.
 */
package no.qualebex.collectorpro.ui.dialogs

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldListItemDao

class ChecklistItemSelectorDialogFragment : DialogFragment() {
    companion object {
        const val TAG = "CheckListItemSelectorDialogFragment"
        const val ARGUMENT_DATA_FIELD_ID = "ARGUMENT_DATA_FIELD_ID"
        const val ARGUMENT_PREVIOUSLY_SELECTED = "ARGUMENT_PREVIOUSLY_SELECTED"
    }

    /**
     * Assigned in onCreateView before setList runs, because setList queries through it.
     */
    private lateinit var db: SQLiteDatabase
    private lateinit var listView: ListView
    /**
     * Non-null only between onAttach and onDetach; the select handler dereferences it with !!.
     */
    private var listener: OnChecklistItemSelectorListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE) // Remove title
        activity?.let {
            dialog?.window?.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.shape_rounded_corners_solid_grey)) // Change background Color
        }

        // Bundle.getInt yields 0 when the key is missing.
        val dataFieldId = requireArguments().getInt(ARGUMENT_DATA_FIELD_ID)

        val rootView = inflater.inflate(R.layout.dialog_fragment_checklistitemselector, container, false)
        listView = rootView.findViewById(R.id.listitemselector_list)
        db = DatabaseHelper.getInstance(requireContext()).myWritableDatabase
        // Must run after listView and db are assigned; the selection argument is null when nothing
        // was chosen before.
        setList(dataFieldId, requireArguments().getString(ARGUMENT_PREVIOUSLY_SELECTED))

        val buttonSelect: Button = rootView.findViewById(R.id.checklist_select)
        buttonSelect.setOnClickListener {
            val checkedItems = StringBuilder()
            // checkedItemIds holds adapter row ids, which a CursorAdapter takes from the cursor's
            // _id column; checked ids 3, 7 and 12 give "3,7,12", and none checked gives an empty
            // string.
            for (i in listView.checkedItemIds.indices) {
                checkedItems.append(listView.checkedItemIds[i])
                if (i < listView.checkedItemIds.size - 1) checkedItems.append(",")
            }
            listener!!.onCheckboxSelected(checkedItems.toString(), dataFieldId)
            dismiss()
        }

        return rootView
    }

    private fun setList(dataFieldId: Int, previouslySelected: String?) {
        // Cursor for Cursor adapter to fill listview
        val cursor = DataFieldListItemDao.getDataFieldListItem(dataFieldId, 0, db, TAG)
        // A null cursor means the query failed; returning early leaves the list without an
        // adapter, so onDestroyView's safe cast skips releasing a cursor.
        if (cursor == null) {
            Toast.makeText(requireActivity(), R.string.database_error, Toast.LENGTH_LONG)
                    .show()
            dismiss()
            return
        }
        // Binds the "Value" column of each row to text1 in the checkbox row layout.
        val dataColumns = arrayOf("Value")
        val viewIDs = intArrayOf(android.R.id.text1)
        val adapter = SimpleCursorAdapter(requireContext(), R.layout.checkboxlistitem,
                cursor, dataColumns,
                viewIDs, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER)
        listView.adapter = adapter
        // Multiple choice mode is what makes checkedItemIds report every checked row.
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE

        //for loops for setting the previously selected options on the list checked
        if (previouslySelected != null) {
            // "7,,12" splits into "7", "" and "12"; empty pieces are skipped below, while a
            // non-numeric piece makes toInt throw NumberFormatException.
            val selected = previouslySelected.split(",")
            var x: Int
            if (cursor.moveToFirst()) {
                // Rows are walked in cursor order, so row index i is also the list position passed
                // to setItemChecked.
                for (i in 0 until cursor.count) {
                    x = 0
                    while (x < selected.size) {
                        if (selected[x].isNotEmpty()) {
                            // With "7,12", a row at position 2 whose first column is 12 gets
                            // position 2 checked.
                            if (selected[x].toInt() == cursor.getInt(0)) {
                                listView.setItemChecked(i, true)
                            }
                        } // If end
                        x++
                    }
                    cursor.moveToNext()
                } // for end
            }
        }
    }


    override fun onDestroyView() {
        (listView.adapter as? CursorAdapter)?.changeCursor(null)
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any host activity that does not implement the interface makes attaching throw.
        listener = if (context is OnChecklistItemSelectorListener) {
            context
        } else {
            throw RuntimeException("$context must implement OnCheckListItemSelectorListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnChecklistItemSelectorListener {
        /**
         * selected is the comma-joined id string and may be empty.
         */
        fun onCheckboxSelected(selected: String, dataFieldId: Int)
    }
}

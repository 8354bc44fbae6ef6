/*
 * Shows a dialog where the user walks down a tree of dropdown list items stored in SQLite for one
 * data field, starting at the parent id passed in the arguments. onCreateView reads the arguments,
 * opens the database and calls setList. setList loads the children of one parent into a
 * cursor-backed ListView. Tapping an item that has children loads the level below it. Tapping a
 * leaf reports that item to the host context through the listener and dismisses the dialog. The
 * back button looks up the current parent's own ParentId and reloads that level. The host must
 * implement the listener interface, which onAttach checks.
 */
package no.qualebex.collectorpro.ui.dialogs

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldListItemDao

class DropdownListItemSelectorDialogFragment : DialogFragment() {

    /**
     * Set in onAttach and cleared in onDetach; a leaf click dereferences it with !!.
     */
    private var listener: OnDropdownListItemSelectorListener? = null
    private lateinit var db: SQLiteDatabase
    private lateinit var listView: ListView
    private lateinit var backButton: ImageButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // the content
        val mainView: View
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        if (activity != null) {
            dialog?.window?.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.shape_rounded_corners_solid_grey))
        }
        mainView = inflater.inflate(R.layout.dialog_fragment_listitemselector, container, false)

        val dataFieldId: Int = requireArguments().getInt(ARGUMENT_DATA_FIELD_ID)
        val dialogType: Int = requireArguments().getInt(ARGUMENT_TYPE)
        val listParentId: String? = requireArguments().getString(ARGUMENT_PARENT)

        backButton = mainView.findViewById(R.id.listitemselector_goback)
        listView = mainView.findViewById(R.id.listitemselector_list)
        db = DatabaseHelper.getInstance(requireContext()).myWritableDatabase

        // The parent argument must be present and numeric: !! throws here if it is missing, and
        // setList calls toInt on it.
        setList(dataFieldId, listParentId!!, dialogType)

        return mainView
    }

    /**
     * Update the list view.
     */
    private fun setList(dataFieldId: Int, listParentId: String, dialogType: Int) {
        // The listener is rebound on every setList call so that it captures the level now shown.
        // For example, while parent "12" is shown, back reads row 12's ParentId and reloads that
        // level. A null result means a database error already dismissed the dialog, so nothing is
        // reloaded.
        backButton.setOnClickListener {
            val hasChild: String? = getPreviousListItem(listParentId)
            if (hasChild != null) {
                setList(dataFieldId, hasChild, dialogType)
            }
        }

        // Create a cursor that gets all children of datafield with dataFieldId and listItemId as parent
        val cursor: Cursor? = DataFieldListItemDao.getDataFieldListItemForDropdownWithRestrictions(dataFieldId, listParentId.toInt(), db, TAG)
        // A null cursor is treated as a database error: the user sees a toast and the dialog
        // closes.
        if (cursor == null) {
            Toast.makeText(requireActivity(), R.string.database_error, Toast.LENGTH_LONG).show()
            dismiss();
            return
        }

        // Create adapter and map the cursor column with listview
        val dataColumns = arrayOf("Value")
        val viewIDs = intArrayOf(R.id.cview_list_item_name)
        val adapter = SimpleCursorAdapter(
                requireContext(),
                R.layout.cview_list_item,
                cursor,
                dataColumns,
                viewIDs, 2
        )

        (listView.adapter as? SimpleCursorAdapter)?.changeCursor(null)
        // The old adapter's cursor is released through changeCursor(null) before the swap, so only
        // the current level's cursor stays open.
        listView.adapter = adapter

        // The id is the row id the cursor adapter reports for the clicked row. A row whose
        // HasChild is above 0 becomes the new parent. Otherwise it is a leaf, and its value is
        // read from column index 1.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, id ->
            val listItemCursor = adapter.getItem(position) as Cursor

            // check if item has children
            if (listItemCursor.getInt(listItemCursor.getColumnIndexOrThrow("HasChild")) > 0) {
                // enter the list item with children
                setList(dataFieldId, "" +id, dialogType)
            } else {
                // Select the listitem and end dialog
                listener!!.onDropdownListItemSelected(id.toString(), listItemCursor.getString(1), dataFieldId, dialogType)
                LogUtility.i(TAG, "List item selector type: $dialogType, and id: $id")
                dismiss()
            }
        }
    }

    /**
     * Go back to previous listItem
     *
     * @param listItemId id to move back from
     * @return result id
     */
    private fun getPreviousListItem(listItemId: String): String? {
        try {
            // Select the item that was clicked on, we need the parent_id
            var parentId = "0"

            // If no row matches, parentId keeps "0", so back loads the level whose parent is "0".
            val cursor: Cursor? = DataFieldListItemDao.getDataFieldListItemWithId(listItemId, db, TAG)
            if (cursor != null && cursor.moveToFirst()) {
                parentId = cursor.getString(cursor.getColumnIndexOrThrow("ParentId"))
            }
            cursor?.close()

            // and enter the new list filtered by parent id
            return parentId
        } catch (e: SQLiteException) {
            // On a database error the dialog closes and null is returned, so the back handler does
            // not reload.
            LogUtility.e(TAG, e)
            Toast.makeText(requireActivity(), R.string.database_error, Toast.LENGTH_LONG).show()
            dismiss()
            return null
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A host that does not implement the interface makes attaching fail at once, rather than
        // failing later on a click.
        listener = if (context is OnDropdownListItemSelectorListener) {
            context
        } else {
            throw RuntimeException("$context must implement OnDropdownListItemSelectorListener")
        }
    }

    /**
     * Closes the cursor held by the current adapter before the view goes away.
     */
    override fun onDestroyView() {
        (listView.adapter as? SimpleCursorAdapter)?.changeCursor(null)
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Acitivity that uses this dialog needs this interface for communication.
     */
     interface OnDropdownListItemSelectorListener {
        /**
         * Receives the leaf's row id as a string, its value, and the data field id and dialog type
         * taken unchanged from the arguments.
         */
        fun onDropdownListItemSelected(listItemId: String, listItemValue: String, dataFieldId: Int, dialogType: Int)
    }

     companion object {
        const val TAG: String = "DropdownListItemSelectorDialogFragment"

        /**
         * Bundle keys that the caller must fill before showing the dialog; a missing parent entry
         * fails in onCreateView.
         */
        const val ARGUMENT_DATA_FIELD_ID: String = "ARGUMENT_DATA_FIELD_ID"
        const val ARGUMENT_PARENT: String = "ARGUMENT_PARENT"
        const val ARGUMENT_TYPE: String = "ARGUMENT_TYPE"
    }
}

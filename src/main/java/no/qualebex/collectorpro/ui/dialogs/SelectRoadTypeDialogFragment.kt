/*
 * Lets the user choose which road types to show, using a multi-choice list over the
 * roadtypestoshow table in the road database. onCreateView queries _id, name and shouldshow, then
 * pre-checks the rows whose shouldshow is 1. On Select it sets every row's flag to 0, then sets
 * each checked _id back to 1. The host must implement OnRoadTypeSelectorListener, which onAttach
 * enforces; the host is notified after the update and before the dialog closes. onDestroyView
 * releases the cursor.
 */
package no.qualebex.collectorpro.ui.dialogs

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.cursoradapter.widget.SimpleCursorAdapter
import androidx.fragment.app.DialogFragment

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.roaddb.SqliteRoadDatabase

class SelectRoadTypeDialogFragment : DialogFragment() {
    /**
     * Null when the road database could not be opened; both onCreateView and the Select handler
     * check it before use.
     */
    private var db: SQLiteDatabase? = null
    private lateinit var listView: ListView

    // Container Activity must implement this interface
    interface OnRoadTypeSelectorListener {
        fun onRoadTypesSelected()
    }

    /**
     * Non-null only between onAttach and onDetach.
     */
    private var listener: OnRoadTypeSelectorListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        dialog?.setTitle(resources.getString(R.string.title_road_map_filter))
        if (activity != null) {
            dialog?.window?.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.shape_rounded_corners_solid_grey))
        }
        val view = inflater.inflate(R.layout.dialog_fragment_roadtypelist, container, false)

        val roadDatabaseInstance = SqliteRoadDatabase.getInstance() as SqliteRoadDatabase
        db = roadDatabaseInstance.getDb(requireContext(), false)
        // Without a database the adapter gets a null cursor, so the list shows empty but the
        // dialog stays open.
        val cursor: Cursor? = if (db == null) {
            Toast.makeText(requireActivity(), "Road Database Error.", Toast.LENGTH_LONG).show()
            LogUtility.e(TAG, "roadDatabaseInstance.getDb() is null.")
            null
        } else {
            roadTypes
        }
        listView = view.findViewById(R.id.roadtypelist_list)

        // Maps the name column onto text1 of the stock multiple-choice row. SimpleCursorAdapter
        // needs the _id column, which also supplies the ids that checkedItemIds returns.
        val dataAdapter: ListAdapter = SimpleCursorAdapter(
            requireContext(), android.R.layout
                .simple_list_item_multiple_choice, cursor,
            arrayOf("name"), intArrayOf(android.R.id.text1), SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        )

        listView.adapter = dataAdapter
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        if (cursor != null) {
            // Index 2 is shouldshow, following the query's column order. Cursor row i matches list
            // position i, so rows flagged 1 start checked.
            if (cursor.moveToFirst()) {
                for (i in 0 until cursor.count) {
                    if (cursor.getInt(2) == 1) {
                        listView.setItemChecked(i, true)
                    }
                    cursor.moveToNext()
                }
            }
        }

        // Allocate button listeners
        val select = view.findViewById<Button>(R.id.roadtypelist_select)

        select.setOnClickListener(View.OnClickListener {
            if (db == null) {
                Toast.makeText(requireActivity(), "Road Database Error.", Toast.LENGTH_LONG).show()
                LogUtility.e(TAG, "road db is null on select click.")
                dismiss()
                return@OnClickListener
            }

            // Holds the _id values of the checked rows, because a cursor adapter reports stable
            // ids.
            val items = listView.checkedItemIds
            val cv = ContentValues()

            // Clearing every flag first leaves unchecked types at 0 without tracking which ones
            // were deselected. For example, checking ids 2 and 5 leaves only those two at 1.
            cv.put("shouldshow", 0)
            db!!.update("roadtypestoshow", cv, null, null)

            for (item1 in items) {
                val whereArgs = "_id='$item1'"

                val cv1 = ContentValues()
                cv1.put("shouldshow", 1)
                db!!.update("roadtypestoshow", cv1, whereArgs, null)
                cv1.clear()

            }

            // Signal to listener that updating is complete
            listener!!.onRoadTypesSelected()

            dismiss()
        })
        return view
    }

    /**
     * Returns null after a toast and dismiss if the query throws SQLiteException. db!! relies on
     * the null check made in onCreateView before this getter runs.
     */
    private val roadTypes: Cursor?
        get() {
            try {
                val columns = arrayOf("_id", "name", "shouldshow")
                return db!!.query("roadtypestoshow", columns, null, null, null, null, null)
            } catch (e: SQLiteException) {
                LogUtility.e(TAG, e)
                Toast.makeText(requireActivity(), R.string.database_error, Toast.LENGTH_LONG).show()
                dismiss()
            }
            return null
        }

    override fun onDestroyView() {
        // Swapping in a null cursor closes the one the adapter holds.
        (listView.adapter as? SimpleCursorAdapter)?.changeCursor(null)
        super.onDestroyView()
    }

    /**
     * Throws RuntimeException unless the host context implements the interface, so the listener!!
     * call on Select holds while the fragment is attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnRoadTypeSelectorListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnRoadTypeSelectorListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {
        const val TAG = "SelectRoadTypeDialogFragment"
    }
}

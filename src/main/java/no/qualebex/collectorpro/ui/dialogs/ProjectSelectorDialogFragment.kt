/*
 * Lists projects from the local SQLite database in a dialog and reports the tapped one to the host
 * activity. onCreateView takes the writable database from DatabaseHelper, and setList fills the
 * list from ProjectsDao.getProjectItemsWithoutStatus100. A click sends the row id, the text of
 * column 1 and the type argument through OnProjectSelectorListener, then dismisses. onDestroyView
 * detaches the cursor from the adapter.
 */
package no.qualebex.collectorpro.ui.dialogs

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView.OnItemClickListener
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.ProjectsDao

class ProjectSelectorDialogFragment : DialogFragment() {
    interface OnProjectSelectorListener {
        /**
         * selected is the row id as a string, text is the row's column 1, and type echoes
         * ARGUMENT_TYPE.
         */
        fun onProjectSelected(selected: String, text: String, type: Int)
    }

    private lateinit var listView: ListView
    private lateinit var db: SQLiteDatabase

    private var listener: OnProjectSelectorListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        this.dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        if (activity != null)
            dialog?.window?.setBackgroundDrawable(
                ContextCompat.getDrawable(
                    requireActivity(),
                    R.drawable.shape_rounded_corners_solid_grey
                )
            )
        val v = inflater.inflate(R.layout.dialog_fragment_listitemselector, container, false)

        listView = v.findViewById(R.id.listitemselector_list)

        db = DatabaseHelper.getInstance(requireContext()).myWritableDatabase
        // The type is read once here and captured by the click listener.
        setList(requireArguments().getInt(ARGUMENT_TYPE))
        return v
    }

    private fun setList(type: Int) {
        val data: Cursor? = ProjectsDao.getProjectItemsWithoutStatus100(db, TAG)

        // A null cursor shows a database error and dismisses without setting an adapter, which
        // onDestroyView's safe cast tolerates.
        if (data == null) {
            Toast.makeText(requireActivity(), R.string.database_error, Toast.LENGTH_LONG).show()
            this.dismiss()
            return  //Bail out
        }

        // CursorAdapter needs an _id column, and that value becomes the id in clicks.
        val adapter = SimpleCursorAdapter(
            requireContext(), R.layout.cview_list_item,
            data, arrayOf("title"),
            intArrayOf(R.id.cview_list_item_name), SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        )

        listView.adapter = adapter
        // id comes from the cursor's _id column, so a row with _id 42 sends "42".
        listView.onItemClickListener = OnItemClickListener { _, _, pos, id ->
            val cur = adapter.getItem(pos) as Cursor
            listener!!.onProjectSelected("$id", cur.getString(1), type)
            this@ProjectSelectorDialogFragment.dismiss()
        }
    }

    override fun onDestroyView() {
        (listView.adapter as? SimpleCursorAdapter)?.changeCursor(null)
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that doesn't implement the callback throws on attach.
        listener = if (context is OnProjectSelectorListener)
            context
        else
            throw RuntimeException("$context must implement OnProjectSelectorListener")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {
        const val TAG = "ProjectSelectorDialogFragment"
        const val ARGUMENT_TYPE  = "ARGUMENT_TYPE"
    }
}

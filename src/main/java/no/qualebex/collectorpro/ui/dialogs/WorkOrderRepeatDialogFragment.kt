/*
 * Lists earlier saved entries of a repeatable sub form for one guid and form id, and opens
 * WorkOrderActivity to edit an entry, add a new one or copy the previous one. The arguments'
 * extras bundle is copied once into extrasBundle, with "isSubform" set. Each row or button click
 * then adds "index", "isAddNew", "isRepeatable" and sometimes "CopyPrevious" to that shared
 * bundle, launches the activity and dismisses the dialog. The list's cursor comes from FunctionDao
 * and is closed in onDestroyView.
 */
package no.qualebex.collectorpro.ui.dialogs

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.ui.workorder.WorkOrderActivity

class WorkOrderRepeatDialogFragment : DialogFragment() {

    /**
     * Read from the extras in onCreateView; the value 2 sets the DAO's boolean argument and also
     * makes Copy Previous take the first list row instead of the last.
     */
    private var formIndexOrder = 1
    private lateinit var db: SQLiteDatabase

    companion object {
        const val ARGUMENT_EXTRAS_BUNDLE = "ARGUMENT_EXTRAS_BUNDLE"

        const val TAG = "WorkOrderRepeatDialogFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        activity?.let { dialog?.window?.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.shape_rounded_corners_solid_grey)) }

        val bundle: Bundle? = requireArguments().getBundle(ARGUMENT_EXTRAS_BUNDLE)
        // The extras bundle and its "guid" are required; if either is absent, this line throws.
        val guid = bundle!!.getString("guid")!!
        val formId = bundle.getInt("formId")
        formIndexOrder = bundle.getInt("formIndexOrder")
        val isReadOnly = bundle.getBoolean("isReadOnly")

        // Copied so the keys written by the click handlers do not land in the arguments bundle
        // itself.
        val extrasBundle = Bundle()
        extrasBundle.putAll(bundle)
        extrasBundle.putBoolean("isSubform", true)

        val view = inflater.inflate(R.layout.dialog_fragment_worepeatformeditlist, container, false)

        db = DatabaseHelper.getInstance(requireContext()).readableDatabase
        // The last argument is true only when formIndexOrder is 2.
        val cursor = FunctionDao.getPreviousDataForFormIdByIndex(db, "WorkOrderRepeatDialogFragment", guid, formId, formIndexOrder == 2)

        val listView: ListView = view.findViewById(R.id.listView)

        val cursorAdapter = RepeatFormEditListCursorAdapter(requireContext(), cursor, 0)
        listView.adapter = cursorAdapter

        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val cursor = cursorAdapter.getItem(position) as Cursor
            val intent = Intent(requireContext(), WorkOrderActivity::class.java)
            extrasBundle.putLong("index", cursor.getLong(cursor.getColumnIndexOrThrow("IndexNo")))
            extrasBundle.putBoolean("isAddNew", false)
            extrasBundle.putBoolean("isRepeatable", true)
            intent.putExtras(extrasBundle)
            // Plain startActivity is used here, while add and copy go through the host activity
            // with request code 102, so only those two results reach the host.
            startActivity(intent)
            dismiss()
        }

        val btnAdd: Button = view.findViewById(R.id.btnAddNew)
        val btnCopyPrevious: Button = view.findViewById(R.id.btn_copy_previous)

        if (!isReadOnly) {
            btnAdd.setOnClickListener {
                val intent = Intent(requireContext(), WorkOrderActivity::class.java)
                // A new entry gets the current time in milliseconds as its index.
                extrasBundle.putLong("index", System.currentTimeMillis())
                extrasBundle.putBoolean("isAddNew", true)
                extrasBundle.putBoolean("isRepeatable", true)
                intent.putExtras(extrasBundle)

                requireActivity().startActivityForResult(intent, 102)
                dismiss()
            }

            btnCopyPrevious.setOnClickListener {

                // getItem returns the adapter's whole cursor positioned on the chosen row, so
                // cursor.count below is the total row count. With an empty list, the else branch
                // asks for position -1 and count is 0, so a time-based index is used instead of
                // IndexNo.
                val cursor: Cursor = if (formIndexOrder == 2) {
                    cursorAdapter.getItem(0) as Cursor
                } else {
                    cursorAdapter.getItem(cursorAdapter.count - 1) as Cursor
                }
                val intent = Intent(requireContext(), WorkOrderActivity::class.java)

                if (cursor.count >= 1) {
                    extrasBundle.putLong("index", cursor.getLong(cursor.getColumnIndexOrThrow("IndexNo")))
                } else {
                    extrasBundle.putLong("index", System.currentTimeMillis())
                }

                extrasBundle.putBoolean("isAddNew", false)
                extrasBundle.putBoolean("isRepeatable", true)
                extrasBundle.putBoolean("CopyPrevious", true)
                intent.putExtras(extrasBundle)

                requireActivity().startActivityForResult(intent, 102)
                dismiss()
            }
        } else {
            // In read-only mode no click handlers are attached and both buttons are disabled and
            // greyed, which leaves only row clicks and Cancel.
            btnAdd.isEnabled = false
            btnCopyPrevious.isEnabled = false
            btnAdd.setBackgroundResource(R.drawable.shape_rounded_corner_button_grey)
            btnCopyPrevious.setBackgroundResource(R.drawable.shape_rounded_corner_button_grey)
        }

        val btnCancel: Button = view.findViewById(R.id.btnCancel)
        btnCancel.setOnClickListener { dismiss() }

        return view
    }

    override fun onDestroyView() {
        (view?.findViewById<ListView>(R.id.listView)?.adapter as? CursorAdapter)?.cursor?.close()
        super.onDestroyView()
    }

    /**
     * Binds each row's "Preview" text and "SaveTime" string into the row layout.
     */
    class RepeatFormEditListCursorAdapter(context: Context, cursor: Cursor?, flags: Int) : CursorAdapter(context, cursor, flags) {
        private val cursorInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View = cursorInflater.inflate(R.layout.cveiw_wo_repeat_form_edit_list, parent, false)

        override fun bindView(view: View, context: Context, cursor: Cursor) {

            val preview = cursor.getString(cursor.getColumnIndexOrThrow("Preview"))
            view.findViewById<TextView>(R.id.txtTitle).text = preview
            view.findViewById<TextView>(R.id.txtDate).text = cursor.getString(cursor.getColumnIndexOrThrow("SaveTime"))
        }
    }
}

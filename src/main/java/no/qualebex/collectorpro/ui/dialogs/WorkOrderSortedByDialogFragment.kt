/*
 * Lets the user pick a work-order sort field and sort direction for one function name id, and
 * stores the choice through WorkOrderSortingDao. onCreateView reads the stored pair and checks the
 * matching radio buttons. The save button writes the checked buttons back, calls the host listener
 * and dismisses the dialog. The numeric codes used for loading and for saving must stay identical.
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
import android.widget.RadioGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.WorkOrderSortingDao

class WorkOrderSortedByDialogFragment : DialogFragment() {

    private var listener: OnSortedBySelectedListener? = null
    private lateinit var database: SQLiteDatabase

    private lateinit var sortedByRadioGroup: RadioGroup
    private lateinit var sortOrderRadioGroup: RadioGroup

    /**
     * Defaults to 0 when the argument is missing, since getInt returns 0 for absent keys.
     */
    private var functionNameId = 0

    companion object {
        const val ARGUMENT_FUNCTION_NAME_ID = "ARGUMENT_FUNCTION_NAME_ID"

        const val TAG = "WorkOrderSortedByDialogFragment"
    }

    interface OnSortedBySelectedListener {
        fun onSortedBySelected()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        activity?.let { dialog?.window?.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.shape_rounded_corners_solid_grey)) }

        functionNameId = requireArguments().getInt(ARGUMENT_FUNCTION_NAME_ID)

        val context = requireContext()
        database = DatabaseHelper.getInstance(context).myWritableDatabase
        val view = inflater.inflate(R.layout.dialog_fragment_work_order_sorted_by, container, false)

        sortOrderRadioGroup = view.findViewById(R.id.sort_order_radio_group)
        sortedByRadioGroup = view.findViewById(R.id.sorted_by_radio_group)

        // Load sorted by status from DB
        val sortedByStatus = WorkOrderSortingDao.getSortedByValue(database, functionNameId)
        val sortedByRadio: Int
        // Codes 1, 2 and 3 select status, estimated start and estimated end; any other value,
        // including 0, selects the id button. For example, a stored pair of (2, 1) checks
        // estimated start date and ascending.
        sortedByRadio = when (sortedByStatus.first) {
            1 -> R.id.radio_sort_status
            2 -> R.id.radio_sort_est_start_date
            3 -> R.id.radio_sort_est_end_date
            else -> R.id.radio_sort_id
        }

        // Load sort order status from DB
        val sortOrderRadio: Int = if (sortedByStatus.second == 1) R.id.radio_sort_asc else R.id.radio_sort_desc

        sortOrderRadioGroup.check(sortOrderRadio)
        sortedByRadioGroup.check(sortedByRadio)

        // Define custom buttons
        val saveSortedByButton = view.findViewById<Button>(R.id.sorted_by_save_button)
        saveSortedByButton.setOnClickListener {
            // The upsert runs before the listener is called, and listener!! requires the host to
            // be attached at click time.
            saveSortedBy()
            listener!!.onSortedBySelected()
            dismiss()
        }

        return view
    }

    private fun saveSortedBy() {
        val sortedById = sortedByRadioGroup.checkedRadioButtonId
        // Reverses the load mapping; an unmatched id, including -1 when nothing is checked, saves
        // 0.
        val sortedByStatus: Int = when (sortedById) {
            R.id.radio_sort_status -> 1
            R.id.radio_sort_est_start_date -> 2
            R.id.radio_sort_est_end_date -> 3
            else -> 0 // ID
        }

        val sortOrderStatus: Int = if (sortOrderRadioGroup.checkedRadioButtonId == R.id.radio_sort_asc) 1 else 0 // Descending
        WorkOrderSortingDao.upsertSortedByValue(database, functionNameId, sortedByStatus, sortOrderStatus)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Only the host context is accepted as the listener; a host without the interface makes
        // attach throw.
        listener = if (context is OnSortedBySelectedListener) {
            context
        } else {
            throw RuntimeException("$context must implement OnSortedBySelectedListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        this.listener = null
    }
}

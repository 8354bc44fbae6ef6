/*
 * Shows a dialog listing the items of one data field, each with a Yes/No radio pair, and sends the
 * ids answered Yes back to the host activity as a comma-separated string. onCreateView reads the
 * arguments, parses any earlier answers into strings, opens the database and calls setList.
 * setList reads the rows from a cursor, seeds yesArrayList and noArrayList from the earlier
 * answers, then installs the adapter. The fragment and its inner adapter and view holder share
 * those two lists. The confirm button only returns a result once every row sits in one of them.
 */
package no.qualebex.collectorpro.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.databinding.RecyclerviewRadiolistItemBinding
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldListItemDao

/**
 * The arguments bundle must hold the keys from the companion object, or requireArguments throws,
 * and the host activity must implement OnRadioButtonListItemSelectorListener, or onAttach throws.
 */
class RadioButtonListItemSelectorDialogFragment : DialogFragment() {

    private lateinit var db: SQLiteDatabase
    private lateinit var recyclerView: RecyclerView
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private var listener: OnRadioButtonListItemSelectorListener? = null
    /**
     * Stays null when no earlier-answers argument is given, and is an empty list when that
     * argument is an empty string; its entries are parsed with Integer.parseInt later, so each
     * must be a plain integer with no spaces.
     */
    private var selectedRadioButtons: ArrayList<String>? = null
    /**
     * Ids of rows answered Yes, in insertion order; every update path removes an id from
     * noArrayList when adding it here, and the reverse, so the two lists never share an id.
     */
    private val yesArrayList = ArrayList<Int>()
    private val noArrayList = ArrayList<Int>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window.requestFeature has to run before the dialog's content view is set, which is why
        // it sits at the top of onCreateView.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        if (activity != null) {
            dialog?.window?.setBackgroundDrawable(
                ContextCompat.getDrawable(
                    requireActivity(),
                    R.drawable.shape_rounded_corners_solid_grey
                )
            )
        }

        // Get arguments and parse the previously selected ids
        val dataFieldId = requireArguments().getInt(ARGUMENT_DATA_FIELD_ID)
        val previouslySelectedRadioButtons = requireArguments().getString(ARGUMENT_PREVIOUSLY_SELECTED)
        val isReadOnly = requireArguments().getBoolean(ARGUMENT_IS_READ_ONLY)
        if (previouslySelectedRadioButtons != null){

            // The empty check matters because splitting "" yields a single empty string, which
            // parseInt would reject; "3,7" becomes ["3","7"].
            selectedRadioButtons = if (previouslySelectedRadioButtons.isNotEmpty()){
                ArrayList(previouslySelectedRadioButtons.split(","))
            } else{
                ArrayList()
            }
        }

        val view = inflater.inflate(R.layout.dialog_fragment_radiolistitemselector, container, false)
        recyclerView = view.findViewById(R.id.radioList)
        recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(requireActivity())
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                recyclerView.context, layoutManager.orientation
            )
        )

        // Prepare the database
        val dbHelper = DatabaseHelper.getInstance(requireContext())
        // db has to be assigned before setList, which queries through it.
        db = dbHelper.myWritableDatabase

        // Set the list items
        setList(dataFieldId, isReadOnly)

        // Set the button to be disabled if the field is readonly
        val btnSelectRadio: Button = view.findViewById(R.id.btnSelectRadio)
        if (isReadOnly) {
            btnSelectRadio.isEnabled = false
            btnSelectRadio.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), R.color.field_disabled)
            )
        } else{
            // Set the onclick listener
            btnSelectRadio.setOnClickListener {
                // Return the ids answered with yes as a comma separated string
                val adapter = recyclerView.adapter as RadioButtonListAdapter
                // With rows 1, 2 and 3, Yes holding [1] and No holding [2] gives 3 != 2, so the
                // alert below is shown instead.
                if (adapter.hasSelectedAll()){
                    val valuesToReturn = StringBuilder()
                    // Joins the Yes ids in list order, for example [4, 9] gives "4,9"; when every
                    // row is No the result is the empty string.
                    val yesArray = yesArrayList.toTypedArray()
                    val yesArraySize = yesArray.size
                    for (i in 0 until yesArraySize) {
                        valuesToReturn.append(yesArray[i])
                        if (i < yesArraySize - 1) run { valuesToReturn.append(",") }
                    }
                    // The listener is non-null here because the click can only happen while the
                    // fragment is attached.
                    listener!!.onRadioButtonSelected(valuesToReturn.toString(), dataFieldId)
                    this.dismiss()
                } else{
                    // On an incomplete answer the selector stays open and only this alert is
                    // dismissed.
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.all_questions_must_be_answered)
                        .setPositiveButton(
                            R.string.ok
                        ) { dialogInterface, _ -> dialogInterface.dismiss() }
                        .create()
                        .show()
                }

            }
        }

        return view
    }

    /**
     * The cursor is copied into a list and closed right away, so the adapter never holds the
     * cursor; a null cursor shows a toast and closes the dialog without an adapter.
     */
    private fun setList(dataFieldId: Int, isReadOnly: Boolean) {
        val results = DataFieldListItemDao.getDataFieldListItem(
            dataFieldId,
            0,
            db,
            TAG
        )
        if (results == null) {
            Toast.makeText(requireActivity(), R.string.database_error, Toast.LENGTH_LONG).show()
            this.dismiss()
            return
        }
        val listItems = getArrayListFromCursor(results)
        results.close()
        populateYesAndNoValuesWithPreviousData(listItems)
        recyclerView.adapter = RadioButtonListAdapter(listItems, isReadOnly)
    }

    /**
     * When earlier answers exist, every row is placed in exactly one list: Yes if its id appears
     * in the answers, No otherwise. Ids in the answers that match no row are ignored. For rows 1,
     * 2 and 3 with earlier answers "2", Yes becomes [2] and No becomes [1, 3]. When the answers
     * are null or empty, both lists stay empty and every row must be answered by hand.
     */
    private fun populateYesAndNoValuesWithPreviousData(listItems: ArrayList<Pair<Int, String>>) {
        if (selectedRadioButtons != null && selectedRadioButtons!!.size != 0) {
            for (listItem in listItems) {
                var idFound = false
                for (id in selectedRadioButtons!!) {
                    if (listItem.first == Integer.parseInt(id)) {
                        if (!yesArrayList.contains(listItem.first)) {
                            yesArrayList.add(listItem.first)
                        }
                        if (noArrayList.contains(listItem.first)) {
                            noArrayList.remove(listItem.first)
                        }
                        idFound = true
                    }
                }
                if (!idFound) {
                    if (!noArrayList.contains(listItem.first)) {
                        noArrayList.add(listItem.first)
                    }
                    if (yesArrayList.contains(listItem.first)) {
                        yesArrayList.remove(listItem.first)
                    }
                }
            }
        }
    }

    /**
     * Needs columns named _id and Value, since getColumnIndexOrThrow throws
     * IllegalArgumentException otherwise; a null or empty cursor gives an empty list.
     */
    private fun getArrayListFromCursor(cursor: Cursor?): ArrayList<Pair<Int, String>> {
        val listItems = ArrayList<Pair<Int, String>>()
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                val value = cursor.getString(cursor.getColumnIndexOrThrow("Value"))
                listItems.add(Pair(id, value))
            } while (cursor.moveToNext())
        }
        return listItems
    }

    /**
     * This class is the adapter class for the RadioButton list
     */
    inner class RadioButtonListAdapter(
        private val radioButtonList: ArrayList<Pair<Int, String>>,
        private val isReadOnly: Boolean
    ) : RecyclerView.Adapter<RadioButtonListAdapter.RadioListViewHolder>() {

        inner class RadioListViewHolder(val binding: RecyclerviewRadiolistItemBinding) :
            RecyclerView.ViewHolder(binding.root) {

            /**
             * No change listener is attached in read-only mode, so the two lists can only change
             * through earlier answers.
             */
            init {

                // Initialize listeners if the field is not read only
                if (!isReadOnly){
                    // The isPressed check lets only user touches update the lists, and skips
                    // changes made in code, such as the setChecked calls in onBindViewHolder,
                    // which also fire this listener.
                    binding.rbGroupYesNo.setOnCheckedChangeListener { _, i ->
                        if (binding.rbNo.isPressed || binding.rbYes.isPressed) {
                            val id = radioButtonList[adapterPosition].first

                            // Moves the row's id into the list of the chosen answer and out of the
                            // other one, so the lists stay disjoint.
                            when(i){
                                R.id.rbYes -> {
                                    if (!yesArrayList.contains(id)) {
                                        yesArrayList.add(id)
                                    }
                                    if (noArrayList.contains(id)) {
                                        noArrayList.remove(id)
                                    }
                                }

                                R.id.rbNo -> {
                                    if (!noArrayList.contains(id)) {
                                        noArrayList.add(id)
                                    }
                                    if (yesArrayList.contains(id)) {
                                        yesArrayList.remove(id)
                                    }
                                }
                            }
                        }
                    }

                }

            }

            /**
             * Flushes pending data-binding updates before onBindViewHolder sets the row's values.
             */
            fun bind() {
                binding.executePendingBindings()
            }

        }

        fun hasSelectedAll(): Boolean{

            // Counting is enough because both lists hold only row ids and never share one, so
            // their sizes add up to the row count only when each row is answered.
            return radioButtonList.size == noArrayList.size + yesArrayList.size
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RadioListViewHolder {

            return RadioListViewHolder(RecyclerviewRadiolistItemBinding.inflate(
                LayoutInflater.from(viewGroup.context), viewGroup, false))
        }

        override fun onBindViewHolder(radioListViewHolder: RadioListViewHolder, position: Int) {
            radioListViewHolder.bind()

            val txtValue = radioListViewHolder.binding.txtValue
            val rbYes = radioListViewHolder.binding.rbYes
            val rbNo = radioListViewHolder.binding.rbNo
            val rbGroupYesNo = radioListViewHolder.binding.rbGroupYesNo

            rbGroupYesNo.tag = position
            txtValue.text = radioButtonList[position].second

            // Both branches set enabled state and text colour explicitly, rather than relying on
            // the inflated defaults.
            if (isReadOnly){
                rbGroupYesNo.isEnabled = false
                rbYes.isEnabled = false
                rbNo.isEnabled = false
                rbYes.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.field_disabled
                    )
                )
                rbNo.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.field_disabled
                    )
                )
            } else{
                rbGroupYesNo.isEnabled = true
                rbYes.isEnabled = true
                rbNo.isEnabled = true
                rbYes.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        android.R.color.white
                    )
                )
                rbNo.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        android.R.color.white
                    )
                )
            }

            // View holders are recycled, so the checked state is set or cleared on every bind;
            // otherwise a reused row would show the previous row's answer.
            if (yesArrayList.contains(radioButtonList[position].first)) {
                rbYes.isChecked = true
            } else if (noArrayList.contains(radioButtonList[position].first)) {
                rbNo.isChecked = true
            } else {
                rbGroupYesNo.clearCheck()
            }

        }

        override fun getItemCount(): Int {
            return radioButtonList.size
        }
    }

    interface OnRadioButtonListItemSelectorListener {
        fun onRadioButtonSelected(selected: String, dataFieldId: Int)
    }

    /**
     * Throws if the host context does not implement the listener, so the dialog can only be shown
     * by an activity that receives its result.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is OnRadioButtonListItemSelectorListener) {
            throw RuntimeException(
                "$context must implement OnRadioButtonListItemSelectorListener"
            )
        }
        listener = context
    }
    /**
     * Drops the host reference so the fragment holds no activity after detaching.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * TAG also tags the DAO query in setList; the argument keys must match the ones the caller
     * puts into the arguments bundle.
     */
    companion object {
        const val TAG = "RadioButtonListItemSelectorDialogFragment"

        //Arguments
        const val ARGUMENT_DATA_FIELD_ID = "ARGUMENT_DATA_FIELD_ID"
        const val ARGUMENT_PREVIOUSLY_SELECTED = "ARGUMENT_PREVIOUSLY_SELECTED"
        const val ARGUMENT_IS_READ_ONLY = "ARGUMENT_IS_READ_ONLY"
    }
}

/*
 * Builds a dialog of work-order filters for the function whose id arrives in the arguments,
 * showing only the filter controls listed in the stored field settings and prefilling them from
 * saved filter values. Status and date pickers open as child dialogs with this fragment as their
 * target, and their results come back through the two listener callbacks. Those results go into
 * the pending map until Save, which also reads the title and function data id fields, upserts
 * every pending entry, notifies the host activity and closes. The host activity must implement
 * OnFiltersSelectedListener, or attaching fails.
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
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import kotlin.Pair

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.MobileDataFieldSettingDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.StatusDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.WorkOrderFilterDao
import no.qualebex.collectorpro.domain.utilities.TimeUtility
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.Config

/**
 * Implements both picker listener interfaces so it can receive status and date choices from the
 * dialogs it opens.
 */
class WorkOrderFilterDialogFragment : DialogFragment(), StatusListDialogFragment.OnStatusesSelectedListener,
    DateTimeSelectorDialogFragment.OnDateTimeSelectorListener {
    companion object {
        const val TAG = "WorkOrderFilterDialogFragment"
        const val ARGUMENT_FUNCTION_NAME_ID = "ARGUMENT_FUNCTION_NAME_ID"

        /**
         * Request code given when this fragment is set as target of the status list dialog.
         */
        const val WORK_ORDER_FILTER_FRAGMENT_REQUEST_CODE = 1001
        /**
         * Request code given when this fragment is set as target of the date-time selector.
         */
        private const val DATE_TIME_FRAGMENT_REQUEST_CODE = 1002
    }

    /**
     * Set in onCreateView from the arguments; getInt gives 0 when the key is absent. Every DAO
     * read and write is scoped by it.
     */
    private var functionNameId = 0
    private lateinit var database: SQLiteDatabase
    private lateinit var filtersLayout: LinearLayout
    /**
     * Pending edits keyed by negative filter type. Nothing here is stored until saveFilters runs,
     * so dismissing the dialog without Save drops them. Date entries hold "from,to" and status
     * entries a comma-separated list.
     */
    private val modifiedFilters: MutableMap<Int, String> = mutableMapOf()

    /**
     * Hold both ends of each date range, so that a pick of one end can rebuild the whole "from,to"
     * value with the other end unchanged.
     */
    private val tempSelectedCreatedDate = DateHolder("", "")
    private val tempSelectedEstStartDate = DateHolder("", "")
    private val tempSelectedEstEndDate = DateHolder("", "")

    private var listener: OnFiltersSelectedListener? = null

    interface OnFiltersSelectedListener {
        fun onFiltersSelected()
    }

    data class DateHolder(var from: String, var to: String)

    /**
     * The title feature is requested before the view is inflated, since window features must be
     * set before content is added.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        if (activity !=null){
            dialog?.window?.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.shape_rounded_corners_solid_grey))
        }
        /**
         * requireArguments throws when the fragment was created without arguments.
         */
        functionNameId = requireArguments().getInt(ARGUMENT_FUNCTION_NAME_ID)
        database = DatabaseHelper.getInstance(requireContext()).myWritableDatabase

        val fragmentView = inflater.inflate(R.layout.dialog_fragment_work_order_filters, container, false)
        filtersLayout = fragmentView.findViewById(R.id.filters_layout)
        /**
         * Must run after filtersLayout is assigned, because every setup method looks its views up
         * there.
         */
        setupFiltersUi()

        val saveButton: Button = fragmentView.findViewById(R.id.filters_save_button)
        saveButton.setOnClickListener {
            saveFilters()
            // Saving comes first, so the rows are written before the host is told that filters
            // changed.
            listener!!.onFiltersSelected()
            dismiss()
        }

        return fragmentView
    }

    /**
     * The title and function data id fields are read whether or not setupFiltersUi made them
     * visible.
     */
    private fun saveFilters() {
        val titleFilterEditText: EditText = filtersLayout.findViewById(R.id.title_filter_edit_text)

        // -1001: title filter
        modifiedFilters[-1001] = titleFilterEditText.text.toString()

        val functionIdFilterEditText: EditText = filtersLayout.findViewById(R.id.function_data_id_filter_edit_text)
        val functionIdText = functionIdFilterEditText.text.toString()
        // Accepts an empty value or a whole integer, for example "" or "42". A value like "42a" is
        // only logged, so no pending entry is made for it and the stored value stays as it was.
        if (functionIdText.isEmpty() || functionIdText.toIntOrNull() != null) {
            // -1000: function data id filter
            modifiedFilters[-1000] =
                functionIdFilterEditText.text.toString()
        } else {
            LogUtility.e(TAG, "Could not cast function id filter: $functionIdText to Int")
        }

        // Upserts each pending entry under this function id, including dates and statuses picked
        // through the callbacks.
        for (entry in modifiedFilters) {
            WorkOrderFilterDao.upsertFilterValue(DatabaseHelper.getInstance(requireContext()).myWritableDatabase, functionNameId, entry.key, entry.value)
        }
    }

    /**
     * Types not matched below show no control. A type listed twice runs its setup twice.
     */
    private fun setupFiltersUi() {
        val filterTypes = MobileDataFieldSettingDao.getFilterTypesForFunctionId(database, functionNameId, TAG)

        for (filterType in filterTypes) {
            when (filterType.toInt()) {
                -1001 -> setupTitleFilter()
                -1000 -> setupFunctionDataIdFilter()
                -1004 -> setupCreatedDateFilter()
                -1012 -> setupEstimatedStartDateFilter()
                -1013 -> setupEstimatedEndDateFilter()
                -1006 -> setupStatusFilter()
            }
        }
    }

    /**
     * A missing stored value becomes "", which updateStatusButtonText shows as all statuses
     * selected.
     */
    private fun setupStatusFilter() {
        filtersLayout.findViewById<TextView>(R.id.status_filter_label).visibility = View.VISIBLE
        val statusButton = filtersLayout.findViewById<Button>(R.id.status_filter_button)
        statusButton.visibility = View.VISIBLE

        val selectedStatuses =
            WorkOrderFilterDao.getFilterValue(database, functionNameId, -1006) ?: ""
        updateStatusButtonText(selectedStatuses)

        statusButton.setOnClickListener {
            showStatusListDialogFragment()
        }
    }

    /**
     * When nothing is stored, the field keeps the text given by the layout.
     */
    private fun setupTitleFilter() {
        filtersLayout.findViewById<TextView>(R.id.title_filter_label).visibility = View.VISIBLE

        val titleFilterEditText: EditText = filtersLayout.findViewById(R.id.title_filter_edit_text)
        titleFilterEditText.visibility = View.VISIBLE
        val filterValue =
            WorkOrderFilterDao.getFilterValue(database, functionNameId, -1001)
        filterValue?.let { titleFilterEditText.setText(it) }
    }

    private fun setupFunctionDataIdFilter() {
        filtersLayout.findViewById<TextView>(R.id.function_data_id_filter_label).visibility = View.VISIBLE

        val functionDataIdFilterEditText: EditText = filtersLayout.findViewById(R.id.function_data_id_filter_edit_text)
        functionDataIdFilterEditText.visibility = View.VISIBLE
        val filterValue =
            WorkOrderFilterDao.getFilterValue(database, functionNameId, -1000)
        filterValue?.let { functionDataIdFilterEditText.setText(it) }
    }

    /**
     * The temp holder is seeded from the stored range, so a later pick of only "to" keeps the
     * stored "from".
     */
    private fun setupCreatedDateFilter() {
        val fromToValues = WorkOrderFilterDao.getCurrentDateFilterFromToValue(
            database,
            functionNameId,
            -1004,
        )
        tempSelectedCreatedDate.from = fromToValues.first
        tempSelectedCreatedDate.to = fromToValues.second
        setupDateFilter(
            R.id.created_date_filter_label,
            R.id.created_date_button_from,
            R.id.created_date_button_to,
            -1004,
            fromToValues,
        )
    }

    private fun setupEstimatedStartDateFilter() {
        val fromToValues = WorkOrderFilterDao.getCurrentDateFilterFromToValue(
            database,
            functionNameId,
            -1012,
        )
        tempSelectedEstStartDate.from = fromToValues.first
        tempSelectedEstStartDate.to = fromToValues.second
        setupDateFilter(
            R.id.estimated_start_date_filter_label,
            R.id.estimated_start_date_button_from,
            R.id.estimated_start_date_button_to,
            -1012,
            fromToValues,
        )
    }

    private fun setupEstimatedEndDateFilter() {
        val fromToValues = WorkOrderFilterDao.getCurrentDateFilterFromToValue(
            database,
            functionNameId,
            -1013,
        )
        tempSelectedEstEndDate.from = fromToValues.first
        tempSelectedEstEndDate.to = fromToValues.second
        setupDateFilter(
            R.id.estimated_end_date_filter_label,
            R.id.estimated_end_date_button_from,
            R.id.estimated_end_date_button_to,
            -1013,
            fromToValues,
        )
    }

    /**
     * Shows the label and both buttons. An end whose stored value is empty keeps the button text
     * from the layout. Other ends are shown in the format without seconds.
     */
    private fun setupDateFilter(
        dateLabelId: Int,
        dateFromButtonId: Int,
        dateToButtonId: Int,
        filterType: Int,
        fromToValues: Pair<String, String>,
    ) {
        filtersLayout.findViewById<TextView>(dateLabelId).visibility = View.VISIBLE

        val dateFromButton = filtersLayout.findViewById<Button>(dateFromButtonId)
        dateFromButton.visibility = View.VISIBLE
        val dateToButton = filtersLayout.findViewById<Button>(dateToButtonId)
        dateToButton.visibility = View.VISIBLE

        if (fromToValues.first.isNotEmpty()) {
            dateFromButton.text = TimeUtility.isoToDateConvertor(fromToValues.first, Config.DATETIME_FORMAT_WITHOUT_SEC)
        }
        if (fromToValues.second.isNotEmpty()) {
            dateToButton.text = TimeUtility.isoToDateConvertor(fromToValues.second, Config.DATETIME_FORMAT_WITHOUT_SEC)
        }

        // The start value for the picker is read from the stored filter on each click, not from
        // the temp holder.
        dateFromButton.setOnClickListener {
            val initDateFrom = WorkOrderFilterDao.getCurrentDateFilterFromToValue(
                database,
                functionNameId,
                filterType,
            )
            // Selection type 1 is the "from" end. onDateTimeSelected treats any other value as
            // "to".
            pickDateTime(1, filterType, initDateFrom.first)
        }
        dateToButton.setOnClickListener {
            val initDateTo = WorkOrderFilterDao.getCurrentDateFilterFromToValue(
                database,
                functionNameId,
                filterType,
            )
            pickDateTime(2, filterType, initDateTo.second)
        }
    }

    /**
     * Clears edit-text focus, then opens the date-time selector with this fragment as target. The
     * field id passed here comes back as dataFieldId in onDateTimeSelected.
     */
    private fun pickDateTime(
        selectionType: Int,
        dataFieldId: Int,
        initDate: String,
    ) {
        Field.clearFocusOnEditText(requireActivity())

        val dialog = DateTimeSelectorDialogFragment()
        val args = Bundle()
        args.putInt("ARGUMENT_TYPE", 17)
        args.putInt("ARGUMENT_FORMAT_TYPE", 0)
        args.putInt("ARGUMENT_SELECTION_TYPE", selectionType)
        args.putInt("ARGUMENT_DATA_FIELD_ID", dataFieldId)
        args.putString("ARGUMENT_VALUE", initDate)

        dialog.arguments = args
        // Registers this fragment as the picker's target under its own request code.
        dialog.setTargetFragment(this, DATE_TIME_FRAGMENT_REQUEST_CODE)
        dialog.show(
            (requireActivity() as AppCompatActivity).supportFragmentManager,
            "DateTime Selector Dialog Fragment",
        )
    }

    private fun showStatusListDialogFragment() {
        // Prefer the not yet saved selection over the stored one
        var statuses = modifiedFilters[-1006]
        if (statuses == null) {
            statuses = WorkOrderFilterDao.getFilterValue(database, functionNameId, -1006) ?: ""
        }

        val dialog = StatusListDialogFragment()
        val args = Bundle()
        args.putInt("ARGUMENT_FUNCTION_NAME_ID", functionNameId)
        args.putString("ARGUMENT_SELECTED", statuses)
        // An empty selection is sent as select-all, matching how the button text treats "".
        args.putBoolean("ARGUMENT_SELECT_ALL", statuses.isEmpty())

        dialog.arguments = args
        dialog.setTargetFragment(this, WORK_ORDER_FILTER_FRAGMENT_REQUEST_CODE)
        dialog.show(parentFragmentManager, "Status List Dialog Fragment")
    }

    /**
     * A host that does not implement the interface turns the ClassCastException into a
     * RuntimeException naming the context.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listener = context as OnFiltersSelectedListener
        } catch (e: ClassCastException) {
            throw RuntimeException("$context must implement OnFiltersSelectedListener")
        }
    }

    /**
     * Drops the host reference so it is not held after detach.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Only records the choice as pending and refreshes the button label. It is stored on Save.
     */
    override fun onStatusesSelected(selectedStatuses: String) {
        modifiedFilters[-1006] = selectedStatuses
        updateStatusButtonText(selectedStatuses)
    }

    /**
     * Matches the field ids passed to pickDateTime; other ids are ignored. Example: with an empty
     * stored range, picking "from" = X for -1004 sets the pending value to "X,". A null value is
     * kept as "" and puts the "From" text back on the button.
     */
    override fun onDateTimeSelected(value: String?, dataFieldId: Int, type: Int, selectionType: Int) {
        when (dataFieldId) {
            -1004 -> {
                if (selectionType == 1) {
                    tempSelectedCreatedDate.from = value ?: ""
                    val fromValueText = resources.getString(R.string.from)
                    updateDateSelectedValue(value, R.id.created_date_button_from, fromValueText)
                } else {
                    tempSelectedCreatedDate.to = value ?: ""
                    val toValueText = resources.getString(R.string.to)
                    updateDateSelectedValue(value, R.id.created_date_button_to, toValueText)
                }
                modifiedFilters[-1004] =
                    tempSelectedCreatedDate.from + "," + tempSelectedCreatedDate.to
            }

            -1012 -> {
                if (selectionType == 1) {
                    tempSelectedEstStartDate.from = value ?: ""
                    val fromValueText = resources.getString(R.string.from)
                    updateDateSelectedValue(value, R.id.estimated_start_date_button_from, fromValueText)
                } else {
                    tempSelectedEstStartDate.to = value ?: ""
                    val toValueText = resources.getString(R.string.to)
                    updateDateSelectedValue(value, R.id.estimated_start_date_button_to, toValueText)
                }
                modifiedFilters[-1012] =
                    tempSelectedEstStartDate.from + "," + tempSelectedEstStartDate.to
            }

            -1013 -> {
                if (selectionType == 1) {
                    tempSelectedEstEndDate.from = value ?: ""
                    val fromValueText = resources.getString(R.string.from)
                    updateDateSelectedValue(value, R.id.estimated_end_date_button_from, fromValueText)
                } else {
                    tempSelectedEstEndDate.to = value ?: ""
                    val toValueText = resources.getString(R.string.to)
                    updateDateSelectedValue(value, R.id.estimated_end_date_button_to, toValueText)
                }
                modifiedFilters[-1013] =
                    tempSelectedEstEndDate.from + "," + tempSelectedEstEndDate.to
            }
        }
    }

    /**
     * Shows the default label for a null or empty value, otherwise the date in the format without
     * seconds.
     */
    private fun updateDateSelectedValue(value: String?, buttonId: Int, defaultButtonText: String) {
        val button: Button = filtersLayout.findViewById(buttonId)
        button.text = if (value.isNullOrEmpty()) {
            defaultButtonText
        } else {
            TimeUtility.isoToDateConvertor(value, Config.DATETIME_FORMAT_WITHOUT_SEC)
        }
    }

    /**
     * Counts the non-empty ids in the selection. For example, "3,,7" counts 2 and "" counts 0. If
     * the selection is empty, or the count equals the rows returned by the permission-filtered
     * status query, the button shows the all-statuses text; otherwise it shows the plural text
     * with the count.
     */
    private fun updateStatusButtonText(selectedStatuses: String) {
        val button = filtersLayout.findViewById<Button>(R.id.status_filter_button)
        val selectedStatusCount = selectedStatuses
            .split(",")
            .filter { it.isNotEmpty() }
            .count()

        val statusListWithPermission =
            StatusDao.getStatusListWithPermission(DatabaseHelper.getInstance(requireContext()).myWritableDatabase, functionNameId)

        val allStatusesSelected =
            selectedStatuses.isEmpty() || (statusListWithPermission != null && statusListWithPermission.count == selectedStatusCount)
        // The status cursor is closed once its row count has been read.
        statusListWithPermission?.close()

        if (allStatusesSelected) {
            button.text = resources.getString(R.string.all_statuses_selected_filter_value)
        } else {
            button.text = resources.getQuantityString(
                R.plurals.selected_statuses_selected_filter_value,
                selectedStatusCount,
                selectedStatusCount,
            )
        }
    }
}

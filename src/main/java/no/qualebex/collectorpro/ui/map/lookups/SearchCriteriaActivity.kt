/*
 * Builds or edits a saved search lookup from a description, a set of statuses, a search radius and
 * a date range that is either a preset number of weeks or a fixed from/to pair. Date and status
 * choices arrive through dialog fragment callbacks, which store them in fields. saveLookup then
 * checks them, packs everything into a JSON criteria object and writes it through the DataLookup
 * DAO on a background coroutine. The intent extras bundle is required and is also shared state: it
 * carries the function ids, the editing arguments and dataFields, plus a "selection" entry that
 * updateStatusesSelected keeps current for the status dialog. Spinner positions map to stored
 * numbers through two pairs of converters.
 */
package no.qualebex.collectorpro.ui.map.lookups

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.room.FzAppDatabase
import no.qualebex.collectorpro.domain.model.fzappdb.room.enteties.DataLookup
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.utilities.TimeUtility
import no.qualebex.collectorpro.ui.dialogs.DateTimeSelectorDialogFragment
import no.qualebex.collectorpro.ui.dialogs.StatusListDialogFragment

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import no.qualebex.collectorpro.Config

class SearchCriteriaActivity : AppCompatActivity(),
    DateTimeSelectorDialogFragment.OnDateTimeSelectorListener,
    StatusListDialogFragment.OnStatusesSelectedListener {
    /**
     * ISO date strings returned by the date dialog. An empty string means not chosen yet, which
     * saveLookup rejects for a fixed range.
     */
    private var fromDate = ""
    private var toDate = ""
    /**
     * Comma-separated status selection from the status dialog; only updateStatusesSelected assigns
     * it.
     */
    private var statuses = ""
    private var funcType = 0
    private var funcNameId = 0
    /**
     * The intent's own extras, not a copy, so the "selection" written into it is seen by later
     * status dialog launches.
     */
    private lateinit var bundle: Bundle
    private lateinit var dateSpinner: Spinner
    private lateinit var searchRadiusSpinner: Spinner
    private lateinit var btnStatusActivity: Button
    private lateinit var textDescriptions: EditText
    private lateinit var dateFromToLayout: LinearLayout
    private lateinit var fromDateButton: Button
    private lateinit var toDateButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_criteria)

        // Throws if the activity is started without extras, since every later read depends on
        // them.
        bundle = intent.extras!!
        //Get function name and type from bundle
        funcNameId = bundle.getInt("funcNameId", 0)
        funcType = bundle.getInt("funcType", 0)

        dateSpinner = findViewById(R.id.spinnerSearchCriteriaDateRange)
        searchRadiusSpinner = findViewById(R.id.spinnerSearchCriteriaSearchRadius)
        btnStatusActivity = findViewById(R.id.btnSearchCriteriaStatus)

        //find button for search lookup save
        val btnSearchSave = findViewById<Button>(R.id.btnSearchCriteriaSave)
        textDescriptions = findViewById(R.id.editTextSearchCriteriaDescription)

        // Find the views for the date selection
        dateFromToLayout = findViewById(R.id.datefromTolayout)
        fromDateButton = findViewById(R.id.fromDate)
        toDateButton = findViewById(R.id.toDate)


        // Prepare data for Dates spinner
        val dates = ArrayList<String>()
        dates.add("1 " + getString(R.string.week))
        dates.add("2 " + getString(R.string.weeks))
        dates.add("3 " + getString(R.string.weeks))
        dates.add("4 " + getString(R.string.weeks ))
        dates.add("8 " + getString(R.string.weeks))
        dates.add("12 " + getString(R.string.weeks))
        dates.add(getString(R.string.fixed_range))

        val dateAdapter = ArrayAdapter(
            this,
            R.layout.custom_spinner_item,
            dates
        )
        dateAdapter.setDropDownViewResource(R.layout.custom_spinner_dialog_item)
        dateSpinner.adapter = dateAdapter
        dateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // With an ArrayAdapter the item id equals the position, so 6 is the seventh entry,
                // the fixed range; that layout holds the from/to buttons.
                if (id == 6L) { // "Fixed range" is the 7th item in the dates list
                    dateFromToLayout.visibility = View.VISIBLE // Show date pickers

                } else {
                    dateFromToLayout.visibility = View.GONE // Hide date pickers
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }


        // Prepare data for Search Radius spinner
        val searchRadius = ArrayList<String>()
        // Only the position is stored. convertSearchRadioSpinnerIdToRadius maps positions 0, 1 and
        // 2 to 10, 25 and 50, so the order here must match it.
        searchRadius.add("10 KM ")
        searchRadius.add("25 KM")
        searchRadius.add("50 KM")


        val searchRadiusAdapter = ArrayAdapter(
            this,
            R.layout.custom_spinner_item,
            searchRadius
        )
        searchRadiusAdapter.setDropDownViewResource(R.layout.custom_spinner_dialog_item)
        searchRadiusSpinner.adapter = searchRadiusAdapter

        btnSearchSave.setOnClickListener{
            saveLookup()
        }

        btnStatusActivity.setOnClickListener{
            showStatusListDialogFragment()
        }

        // ARGUMENT_TYPE 1 comes back as the type in onDateTimeSelected and routes the result to
        // fromDate. ARGUMENT_VALUE opens the picker at the current value.
        fromDateButton.setOnClickListener {
            val dateTimeSelectorDialogFragment = DateTimeSelectorDialogFragment()
            val args = Bundle().apply {
                putInt("ARGUMENT_DATA_FIELD_ID", 0)
                putInt("ARGUMENT_TYPE", 1)
                putInt("ARGUMENT_FORMAT_TYPE", 0)
                putString("ARGUMENT_VALUE", fromDate)
            }
            dateTimeSelectorDialogFragment.arguments = args
            dateTimeSelectorDialogFragment.show(
                supportFragmentManager,
                "DateTime Selector Dialog Fragment"
            )
        }

        // Type 2 routes the picked value to toDate.
        toDateButton.setOnClickListener {
            val dateTimeSelectorDialogFragment = DateTimeSelectorDialogFragment()
            val args = Bundle().apply {
                putInt("ARGUMENT_DATA_FIELD_ID", 0)
                putInt("ARGUMENT_TYPE", 2)
                putInt("ARGUMENT_FORMAT_TYPE", 0)
                putString("ARGUMENT_VALUE", toDate)
            }
            dateTimeSelectorDialogFragment.arguments = args
            dateTimeSelectorDialogFragment.show(
                supportFragmentManager,
                "DateTime Selector Dialog Fragment"
            )
        }

        // On recreation, fields come from saved state instead of the stored criteria. Statuses go
        // through updateStatusesSelected so the button label and the bundle's "selection" are
        // rebuilt too.
        if(savedInstanceState != null) {
            // restore UI data after the activity has been recreated
            fromDate = savedInstanceState.getString(SAVE_STATE_FROM_DATE, "")
            toDate = savedInstanceState.getString(SAVE_STATE_TO_DATE, "")
            val statuses = savedInstanceState.getString(SAVE_STATE_STATUSES, "")
            if (statuses.isNotEmpty()) { updateStatusesSelected(statuses)}
        } else {
            // prepare UI if we're editing an existing saved criteria lookup
            if (bundle.getBoolean(IS_EDITING_ARG, false)) {
                textDescriptions.setText(bundle.getString(DESCRIPTION_ARG))
                val criteriaArg = bundle.getString(CRITERIA_ARG)
                // The stored criteria must contain Statuses, SearchRadius and DateRange; getString
                // and getInt throw JSONException when a key is absent.
                val oldCriteria = JSONObject(criteriaArg!!)
                val statuses = oldCriteria.getString("Statuses")
                updateStatusesSelected(statuses)
                searchRadiusSpinner.setSelection(
                    convertRadiusToSearchRadioSpinnerId(
                        oldCriteria.getInt("SearchRadius")
                    )
                )

                // For example, a stored DateRange of 0 selects position 6 (fixed range), and 8
                // selects position 4.
                val spinnerId = convertDateRangeToDateSpinnerId(oldCriteria.getInt("DateRange"))
                dateSpinner.setSelection(spinnerId)

                if (spinnerId == 6) { // fixed range
                    fromDate = oldCriteria.getString("FromDate")
                    toDate = oldCriteria.getString("ToDate")
                    fromDateButton.text = TimeUtility.isoToDateConvertor(fromDate,Config.DATETIME_FORMAT_WITHOUT_SEC)
                    toDateButton.text = TimeUtility.isoToDateConvertor(toDate,Config.DATETIME_FORMAT_WITHOUT_SEC)
                }
            }
        }
    }

    /**
     * Checks run in order: title, then a complete fixed range, then at least one status. Each
     * failure shows a message and returns without saving or finishing. On success the JSON holds
     * FieldData, Statuses, SearchRadius, DateRange and, for a fixed range only, FromDate and
     * ToDate.
     */
    private fun saveLookup(){

        val title = textDescriptions.text.toString()

        if (title.isEmpty()) {
            Toast.makeText(this, R.string.search_title_empty, Toast.LENGTH_LONG).show()
            return
        }

        val sCriteria = JSONObject()
        try {
            //add dataField array to pass it to "criteria" box
            sCriteria.put("FieldData", JSONArray(bundle.get("dataFields").toString()))
            //add Statuses to the criteria
            sCriteria.put("Statuses", statuses)
            //add Search Radius to the criteria
            sCriteria.put("SearchRadius", convertSearchRadioSpinnerIdToRadius(searchRadiusSpinner.selectedItemId.toInt()))
            //add Date Range and From and To dates
            sCriteria.put("DateRange",convertDateSpinnerIdToDateRange(dateSpinner.selectedItemId.toInt()))
            // The dates are put before they are checked, but an early return discards sCriteria,
            // so nothing incomplete is stored.
            if (dateSpinner.selectedItemId.toInt() == 6) {
                sCriteria.put("FromDate", fromDate)
                sCriteria.put("ToDate", toDate)
                if (fromDate == "" || toDate == ""){
                    LogUtility.w(TAG, "From or to date is empty")
                    Toast.makeText(this, "From or to date is empty", Toast.LENGTH_LONG).show()
                    return
                }
            }
            if (statuses.isEmpty()) {
                Toast.makeText(this, R.string.search_status_empty, Toast.LENGTH_LONG).show()
                return
            }
        } catch (e: JSONException) {
            LogUtility.e(TAG, e)
            return
        }

        // The scope is not tied to the activity, so the write goes on after finish(). RESULT_OK is
        // set at once, before the database write has completed.
        val backgroundScope = CoroutineScope(Job() + Dispatchers.IO)
        backgroundScope.launch {
            val appDatabase = FzAppDatabase.getInstance(applicationContext)
            val sDao = appDatabase.dataLookupDao()

            // Editing overwrites the row with the given LOOKUP_ID_ARG; otherwise a new row is
            // inserted for the user id from Auth.
            if (bundle.getBoolean(IS_EDITING_ARG, false)) {
                val lookupId = bundle.getInt(LOOKUP_ID_ARG)
                sDao.updateLookupById(lookupId, title, funcType, funcNameId, sCriteria.toString())

            } else { //inserting new lookup
                val auth = Auth(applicationContext)
                val userId = auth.getUserId()
                val dataLookup =
                    DataLookup(userId, title, funcType, funcNameId, sCriteria.toString(), 1)
                sDao.insert(dataLookup)
            }

        }
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Passes the current "selection" from the bundle, so the dialog opens with the statuses
     * already chosen here.
     */
    private fun showStatusListDialogFragment() {
        val dateTimeSelectorDialogFragment = StatusListDialogFragment()
        val args = Bundle().apply {
            putInt("ARGUMENT_FUNCTION_NAME_ID", bundle.getInt("funcNameId", 0))
            putString("ARGUMENT_SELECTED", bundle.getString("selection"))

        }
        dateTimeSelectorDialogFragment.arguments = args
        dateTimeSelectorDialogFragment.show(
            supportFragmentManager,
            "Status List Dialog Fragment"
        )
    }

    /** DateTime selection listener implementation */
    override fun onDateTimeSelected(
        value: String?,
        dataFieldId: Int,
        type: Int, selectionType: Int
    ) {
        // A null value means the dialog could not produce a date; the stored dates and button
        // labels stay unchanged.
        if (value == null) {
            Toast.makeText(
                this,
                "Could not encode date",
                Toast.LENGTH_LONG
            ).show()
        } else {
            // The type echoes the ARGUMENT_TYPE set by the button listeners; any value other than
            // 1 or 2 is ignored.
            when (type) {
                1 -> {
                    fromDate = value
                    fromDateButton.text = TimeUtility.isoToDateConvertor(value, Config.DATETIME_FORMAT_WITHOUT_SEC)
                }

                2 -> {
                    toDate = value
                    toDateButton.text = TimeUtility.isoToDateConvertor(value, Config.DATETIME_FORMAT_WITHOUT_SEC)
                }
            }
        }
    }

    /** statuses edited listener implementation */
    override fun onStatusesSelected(selectedStatuses: String) {
        // Called by StatusListDialogFragment with a comma-separated string.
        LogUtility.i(TAG, "status selection: $selectedStatuses")
        updateStatusesSelected(selectedStatuses)
    }

    private fun updateStatusesSelected(selectedStatuses: String) {
        statuses = selectedStatuses
        // Empty is checked first because "".split(",") gives one empty element; "3,5,9" counts as
        // 3 and picks the matching plural label.
        val nSelectedStatuses = if (selectedStatuses.isEmpty()) 0 else selectedStatuses.split(",").size
        btnStatusActivity.text = resources.getQuantityString(
            R.plurals.selected_search_criteria_statuses,
            nSelectedStatuses,
            nSelectedStatuses
        )
        // Keeps the bundle in step so the next status dialog and showStatusListDialogFragment see
        // this selection.
        bundle.putString("selection", selectedStatuses)
    }

    companion object {
        private const val TAG = "SearchCriteriaActivity"
        private const val FROM_DATE = 1
        private const val TO_DATE = 2
        /**
         * Keys callers put in the intent extras when opening the activity to edit an existing
         * lookup.
         */
        const val IS_EDITING_ARG = "IS_EDITING_ARG"
        const val LOOKUP_ID_ARG = "LOOKUP_ID_ARG"
        const val DESCRIPTION_ARG = "DESCRIPTION_ARG"
        const val CRITERIA_ARG = "CRITERIA_ARG"

        /**
         * Keys under which onSaveInstanceState stores the fields that onCreate reads back.
         */
        private const val SAVE_STATE_FROM_DATE = "SAVE_STATE_FROM_DATE"
        private const val SAVE_STATE_TO_DATE = "SAVE_STATE_TO_DATE"
        private const val SAVE_STATE_STATUSES = "SAVE_STATE_STATUSES"
    }

    /**
     * Only the field values are saved here. The button texts for the fixed dates are not rebuilt
     * from them in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Saving UI data in case the activity is recreated
        super.onSaveInstanceState(outState)
        outState.putString(SAVE_STATE_STATUSES, statuses)
        outState.putString(SAVE_STATE_FROM_DATE, fromDate)
        outState.putString(SAVE_STATE_TO_DATE, toDate)
    }

    /**
     * Stored DateRange is a number of weeks, with 0 meaning a fixed range. Unknown values fall
     * back to position 0, one week.
     */
    private fun convertDateRangeToDateSpinnerId(dateRange: Int): Int {
        return when (dateRange) {
            0 -> 6
            1 -> 0
            2 -> 1
            3 -> 2
            4 -> 3
            8 -> 4
            12 -> 5
            else -> 0
        }
    }

    /**
     * Inverse of convertDateRangeToDateSpinnerId: position 5 gives 12 weeks, position 6 gives 0.
     * Unknown positions give 1.
     */
    private fun convertDateSpinnerIdToDateRange(spinnerId: Int): Int {
        return when (spinnerId) {
            6 -> 0
            0 -> 1
            1 -> 2
            2 -> 3
            3 -> 4
            4 -> 8
            5 -> 12
            else -> 1
        }
    }


    /**
     * An unknown stored radius selects position 0, the 10 km entry.
     */
    private fun convertRadiusToSearchRadioSpinnerId(radius: Int): Int {
        return when (radius) {
            10 -> 0
            25 -> 1
            50 -> 2
            else -> 0
        }
    }

    /**
     * Inverse mapping; an unknown position saves 10.
     */
    private fun convertSearchRadioSpinnerIdToRadius(spinnerId: Int): Int {
        return when (spinnerId) {
            0  -> 10
            1  -> 25
            2 -> 50
            else -> 10
        }
    }
}

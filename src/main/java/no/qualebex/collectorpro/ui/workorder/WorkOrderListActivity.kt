package no.qualebex.collectorpro.ui.workorder

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dagger.hilt.android.AndroidEntryPoint
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.StatusDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.WorkOrderDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.WorkOrderFilterDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.WorkOrderSortingDao
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.utilities.CustomText
import no.qualebex.collectorpro.ui.dialogs.WorkOrderFilterDialogFragment
import no.qualebex.collectorpro.ui.dialogs.WorkOrderSortedByDialogFragment

@AndroidEntryPoint(WorkOrderListBaseActivity::class)
/**
 * Activity that shows a list of workorders for a given function.
 */
class WorkOrderListActivity : Hilt_WorkOrderListActivity(), WorkOrderFilterDialogFragment.OnFiltersSelectedListener,
    WorkOrderSortedByDialogFragment.OnSortedBySelectedListener {
    /** Id of the function whose workorders are listed. */
    private var funcNameId: Int = 0
    private val statusList = mutableListOf<Status>()

    /** The menu object for the options menu. */
    private var optionsMenu: Menu? = null
    private var runTimeConfig: RunTimeConfig? = null

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val customText = CustomText(this)

        // Get param of workorder list activity
        val bundle = intent.extras!!
        // A missing key gives 0 for ints and false for booleans, with no error.
        funcNameId = bundle.getInt("funcNameId")
        val functionName =
            bundle.getString("functionName", "")
        val isProjectRequired = bundle.getBoolean("IsProjectRequired")
        val isFixedTitle = bundle.getBoolean("IsFixedTitle")
        val showStatusOnMainForm = bundle.getInt("ShowStatusOnMainForm")
        val dayStartStatus = bundle.getInt("DayStartStatus")
        val dayEndStatus = bundle.getInt("DayEndStatus")

        // Title
        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        val titleTextView = toolbar.findViewById<TextView>(R.id.toolbar_title)
        titleTextView.text = functionName.takeUnless { it.isNullOrEmpty() } ?: customText.getText("workorder_list_title",
                                                                this,
                                                                R.string.title_work_order_list)
        setSupportActionBar(toolbar)
        // The title is shown in toolbar_title, so the default title is hidden to avoid showing it
        // twice.
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        // For settings and configuration
        runTimeConfig = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME)

        // Get status list from database
        populateStatusMap()

        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            workOrderCursor!!.moveToPosition(position)
            val sysUniqueId = workOrderCursor!!.getString(workOrderCursor!!.getColumnIndexOrThrow("UniqueId"))
            val formId = workOrderCursor!!.getInt(workOrderCursor!!.getColumnIndexOrThrow("FormId"))
            val functionTypeId = workOrderCursor!!.getInt(workOrderCursor!!.getColumnIndexOrThrow("FunctionTypeId"))

            // sysUniqueId and functionName cannot be null.
            if (functionTypeId == 0) {
                Toast.makeText(this@WorkOrderListActivity, getString(R.string.database_error), Toast.LENGTH_LONG).show()
                return@OnItemClickListener
            }
            openWorkOrder(sysUniqueId!!,
                          formId,
                          functionTypeId,
                          functionName!!,
                          isProjectRequired,
                          isFixedTitle,
                          showStatusOnMainForm,
                          dayStartStatus,
                          dayEndStatus)
        }

        // New workorder button
        findViewById<FloatingActionButton>(R.id.new_work_order_button).setOnClickListener {
            val i = Intent(this@WorkOrderListActivity,
                           WorkOrderActivity::class.java)
            // The new work order screen gets the same extras as this list, including funcNameId
            // and the status settings.
            i.putExtras(bundle)
            startActivity(i)

        }
    }

    /**
     * Update the cursor for listview, retrieving new values from the database
     * after changes to filters and sorting
     */
    override fun updateWorkOrderCursorAndShowOrHideList() {
        // The query is rebuilt from the stored filters and sorting for funcNameId. Callers must
        // pass the new cursor to the adapter themselves.
        workOrderCursor = WorkOrderDao.getFilteredAndSortedWorkOrderListWithReadOrWritePermission(funcNameId,
                                                                                                  database,
                                                                                                  TAG)

        // Simple check if there are records or not, and add message to user if records is zero
        if (workOrderCursor != null) {
            if (workOrderCursor!!.count > 0) {
                listView.visibility = View.VISIBLE
                findViewById<TextView>(R.id.txtMessage).visibility = View.GONE
            } else {
                listView.visibility = View.GONE
                findViewById<TextView>(R.id.txtMessage).visibility = View.VISIBLE
            }
        } else {
            listView.visibility = View.GONE
            findViewById<TextView>(R.id.txtMessage).visibility = View.VISIBLE
        }
    }

    /**
     * Loads the statuses of this function and stores them in the status map under key 0.
     * */
    private fun populateStatusMap() {
        val statusCursor = StatusDao.getStatusListForFunctionName(database, funcNameId)
        // On an empty cursor moveToFirst fails, so statusList stays empty but is still stored
        // under key 0.
        if (statusCursor.moveToFirst()) {
            // The loop runs count times and advances with moveToNext, so it never reads past the
            // last row.
            for (i in 0 until statusCursor.count) {
                val status = Status()
                status.id = statusCursor.getInt(statusCursor.getColumnIndexOrThrow("_id"))
                status.statusNumber = statusCursor.getInt(statusCursor.getColumnIndexOrThrow("Number"))
                status.name = statusCursor.getString(statusCursor.getColumnIndexOrThrow("Name"))
                status.color = statusCursor.getString(statusCursor.getColumnIndexOrThrow("ColorCode"))
                // statusList is never cleared, so calling this again would append duplicate
                // statuses.
                statusList.add(status)
                statusCursor.moveToNext()
            }
        }
        // The cursor is closed on both the empty and the filled path.
        statusCursor.close()
        statusMapOfLists[0] = statusList
    }

    /**
     * Method called from filter dialog fragment. Changes cursor and set filter
     * icon pressed state in options menu.
     */
    override fun onFiltersSelected() {
        // The cursor is refreshed first, so the adapter receives the filtered result.
        updateWorkOrderCursorAndShowOrHideList()
        workOrderAdapter!!.changeCursor(workOrderCursor)

        // Check filter state for this function's layout, and set icon pressed state
        if (WorkOrderFilterDao.hasActiveFilters(database, funcNameId)) {
            // mutate() gives this icon its own drawable state, so the tint does not spread to
            // other users of the same menu icon. Index 0 is assumed to be the filter item, so
            // reordering menu_workorderlist breaks this.
            optionsMenu?.getItem(0)?.icon?.mutate()?.colorFilter =
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(this,
                                                                                                   R.color.work_order_filters_sorting_active),
                                                                            BlendModeCompat.SRC_ATOP)
        } else {
            // The icon stays tinted from an earlier active state, so it has to be set back to
            // yellow here.
            optionsMenu?.getItem(0)?.icon?.mutate()?.colorFilter =
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(this,
                                                                                                   R.color.yellow),
                                                                            BlendModeCompat.SRC_ATOP)
        }
    }

    /**
     * Method called from sorting dialog fragment. Changes cursor and set sorting
     * icon pressed state in options menu.
     */
    override fun onSortedBySelected() {
        // The cursor is refreshed first, so the adapter receives the re-sorted result.
        updateWorkOrderCursorAndShowOrHideList()
        workOrderAdapter!!.changeCursor(workOrderCursor)

        // Check sorting state for this function's layout, and set icon pressed state
        if (WorkOrderSortingDao.hasActiveSortOrder(database, funcNameId)) {
            // Index 1 is assumed to be the sorting item in menu_workorderlist.
            optionsMenu?.getItem(1)?.icon?.mutate()?.colorFilter =
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(this,
                                                                                                   R.color.work_order_filters_sorting_active),
                                                                            BlendModeCompat.SRC_ATOP)
        } else {
            // This resets the tint from an earlier active state, as for the filter icon.
            optionsMenu?.getItem(1)?.icon?.mutate()?.colorFilter =
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(this,
                                                                                                   R.color.yellow),
                                                                            BlendModeCompat.SRC_ATOP)
        }
    }

    /**
     * Create the options menu with menu icons.
     *
     * @param menu The options menu in which the items are placed.
     * @return True for the menu to be displayed; false it will not be shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // This stays null until the menu is created. The dialog callbacks then skip tinting
        // through the safe calls.
        optionsMenu = menu

        // Menu
        menuInflater.inflate(R.menu.menu_workorderlist,
                             menu)
        // Only active states are tinted at creation. An inactive icon keeps its inflated colour
        // until a dialog callback sets yellow.
        if (WorkOrderFilterDao.hasActiveFilters(database, funcNameId)) {
            menu.getItem(0).icon?.mutate()?.colorFilter =
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(this,
                                                                                                   R.color.work_order_filters_sorting_active),
                                                                            BlendModeCompat.SRC_ATOP)
        }
        if (WorkOrderSortingDao.hasActiveSortOrder(database, funcNameId)) {
            menu.getItem(1).icon?.mutate()?.colorFilter =
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(this,
                                                                                                   R.color.work_order_filters_sorting_active),
                                                                            BlendModeCompat.SRC_ATOP)
        }
        // The menu is always shown.
        return true
    }

    /**
     * Handle action bar item clicks here.
     *
     * @param item The menu item that was selected.
     * @return Return false to allow normal menu processing to proceed,
     * true to consume it here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean { // Handle item selection
        when (item.itemId) {
            R.id.work_order_filter -> // Show the filter dialog
            {
                val workOrderFilterDialogFragment =
                    WorkOrderFilterDialogFragment()

                // Supply function id input as an argument.
                val bundle = Bundle()
                // Both dialogs read the function id under the same argument key.
                bundle.putInt("ARGUMENT_FUNCTION_NAME_ID",
                              funcNameId)
                workOrderFilterDialogFragment.arguments = bundle
                workOrderFilterDialogFragment.show(supportFragmentManager,
                                                   "Work Order Filter Dialog Fragment")

                // Return true to indicate that we have consumed the event.
                return true
            }

            R.id.work_order_sorting -> // Show the sorting dialog
            {
                val workOrderSortedByDialogFragment =
                    WorkOrderSortedByDialogFragment()

                // Supply function id input as an argument.
                val bundle = Bundle()
                bundle.putInt("ARGUMENT_FUNCTION_NAME_ID",
                              funcNameId)
                workOrderSortedByDialogFragment.arguments = bundle
                workOrderSortedByDialogFragment.show(
                    supportFragmentManager,
                    "Work Order Sorting Dialog Fragment")

                // Return true to indicate that we have consumed the event.
                return true
            }
        }
        // Other items, such as Home, fall through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val TAG = "WorkOrderListActivity"
    }
}

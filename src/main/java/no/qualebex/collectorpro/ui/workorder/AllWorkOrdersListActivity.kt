/*
 * Shows every work order in one category that the user may read or write, and opens the one
 * tapped. onCreate reads the category id from the launching intent, sets the toolbar title, hides
 * the new-work-order button and builds the status lists before wiring the row click handler. Work
 * orders are loaded into the cursor that is shared with the base list activity, which the click
 * handler then reads at the tapped position. The category's statuses are grouped per function into
 * the inherited statusMapOfLists.
 */
package no.qualebex.collectorpro.ui.workorder

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dagger.hilt.android.AndroidEntryPoint
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.StatusDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.WorkOrderDao
import no.qualebex.collectorpro.domain.utilities.CustomText

@AndroidEntryPoint(WorkOrderListBaseActivity::class)
class AllWorkOrdersListActivity : Hilt_AllWorkOrdersListActivity() {

    companion object {
        private const val TAG = "AllWorkOrdersListActivity"
    }

    /**
     * Stays 0 until onCreate reads the "catId" extra, and both the work-order query and the status
     * query filter on it.
     */
    private var catId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set right after super.onCreate, so the inherited list code knows this is the
        // all-work-orders variant.
        isAllWorkOrdersList = true
        val customText = CustomText(this)
        val extra = intent.extras
        // The double-bang throws if the activity is started with no extras at all, while a missing
        // key only falls back to 0.
        catId = extra!!.getInt("catId", 0)

        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        val tv = toolbar.findViewById<TextView>(R.id.toolbar_title)
        tv.text = customText.getText("all_work_orders_list_heading", this, R.string.all_work_orders_list_heading)
        setSupportActionBar(toolbar)

        val ab = supportActionBar
        ab!!.setDisplayShowTitleEnabled(false)

        // Work orders can't be created from this list, so the button is removed from the layout.
        findViewById<FloatingActionButton>(R.id.new_work_order_button).visibility = View.GONE

        populateStatusMap()

        listView.setOnItemClickListener { parent, v, position, _ ->

            workOrderCursor!!.moveToPosition(position)
            val uniqueId = workOrderCursor!!.getString(workOrderCursor!!.getColumnIndexOrThrow("UniqueId"))
            val formId = workOrderCursor!!.getInt(workOrderCursor!!.getColumnIndexOrThrow("FormId"))
            val functionTypeId = workOrderCursor!!.getInt(workOrderCursor!!.getColumnIndexOrThrow("FunctionTypeId"))
            // A function type of 0 means the row's form data could not be resolved, so a database
            // error is shown and nothing is opened.
            if (functionTypeId == 0) {
                Toast.makeText(this@AllWorkOrdersListActivity, getString(R.string.database_error), Toast.LENGTH_LONG).show()
                return@setOnItemClickListener
            }
            val name = workOrderCursor!!.getString(workOrderCursor!!.getColumnIndexOrThrow("Name"))

            // Flags are stored as integers, and only the value 1 counts as true.
            val isProjectRequired = workOrderCursor!!.getInt(workOrderCursor!!.getColumnIndexOrThrow("IsProjectRequired")) == 1
            val isFixedTitle = workOrderCursor!!.getInt(workOrderCursor!!.getColumnIndexOrThrow("IsFixedTitle")) == 1
            val showStatusOnMainForm = workOrderCursor!!.getInt(workOrderCursor!!.getColumnIndexOrThrow("ShowStatusOnMainForm"))
            val dayStartStatus = workOrderCursor!!.getInt(workOrderCursor!!.getColumnIndexOrThrow("DayStartStatus"))
            val dayEndStatus = workOrderCursor!!.getInt(workOrderCursor!!.getColumnIndexOrThrow("DayEndStatus"))

            openWorkOrder(uniqueId, formId, functionTypeId, name, isProjectRequired, isFixedTitle, showStatusOnMainForm, dayStartStatus, dayEndStatus)
        }
    }

    override fun updateWorkOrderCursorAndShowOrHideList() {
        // Replaces the shared cursor, and the list is shown only when the cursor is non-null with
        // at least one row, otherwise the message view takes its place.
        workOrderCursor = WorkOrderDao.getAllWorkOrderListForCategoryWithReadOrWritePermission(catId, database, TAG)
        if (workOrderCursor != null && workOrderCursor!!.count > 0) {
            listView.visibility = View.VISIBLE
            findViewById<View>(R.id.txtMessage).visibility = View.GONE
        } else {
            listView.visibility = View.GONE
            findViewById<View>(R.id.txtMessage).visibility = View.VISIBLE
        }
    }

    // Groups the category's statuses into one list per function
    private fun populateStatusMap() {

        // The rows must come back with each function's statuses next to each other. Grouping only
        // starts a new list when functionId changes, so a function that shows up again after
        // another one gets a fresh list that overwrites its earlier entry.
        val cursor = StatusDao.getStatusListForAllFunctionsInCategory(database, catId)
        if (cursor.moveToFirst()) {
            val count = cursor.count

            var currFunction: Int? = null
            var statusList: MutableList<Status>? = null

            for (i in 0 until count) {
                val status = Status()
                status.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                status.statusNumber = cursor.getInt(cursor.getColumnIndexOrThrow("Number"))
                status.name = cursor.getString(cursor.getColumnIndexOrThrow("Name"))
                status.color = cursor.getString(cursor.getColumnIndexOrThrow("ColorCode"))
                val functionId = cursor.getInt(cursor.getColumnIndexOrThrow("functionId"))

                // Example: rows with functionIds 3, 3, 5 give {3: [first, second], 5: [third]}.
                if (currFunction == null || currFunction != functionId) {
                    currFunction = functionId
                    statusList = ArrayList()
                    statusMapOfLists[currFunction] = statusList
                }

                statusList?.add(status)

                cursor.moveToNext()
            }


        }

        // Closed even when the cursor is empty.
        cursor.close()
    }
}

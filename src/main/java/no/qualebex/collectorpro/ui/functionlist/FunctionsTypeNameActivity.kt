/*
 * Lists the function types for a category and function type passed in the launching intent's
 * extras, then forwards the user to the matching registration, inspection, quick registration,
 * work order or dynamic activity. onCreate picks the heading and flags from funcType and loads the
 * FunctionDao cursor rows into functionTypeList. If there is exactly one row it opens that row at
 * once; otherwise it builds a RecyclerView whose adapter reports taps through onItemClick.
 * goToFunctionActivity copies the chosen row into the extras bundle, starts the target and
 * finishes this screen. For work orders, an optional "all work orders" entry with null fields sits
 * at index 0, and navigation treats that position specially.
 */
package no.qualebex.collectorpro.ui.functionlist

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.utilities.CustomText
import no.qualebex.collectorpro.ui.registration.InspectionActivity
import no.qualebex.collectorpro.ui.registration.QuickRegistrationActivity
import no.qualebex.collectorpro.ui.registration.RegistrationActivity
import no.qualebex.collectorpro.ui.workorder.AllWorkOrdersListActivity
import no.qualebex.collectorpro.ui.workorder.WorkOrderListActivity

class FunctionsTypeNameActivity : AppCompatActivity(), FunctionTypeAdapter.OnItemClickListener {

    private lateinit var auth: Auth
    /**
     * Rows are kept in cursor order, and their indexes are the adapter positions. When the
     * all-work-orders entry is inserted, the database rows shift by one, so two rows become
     * positions 1 and 2.
     */
    private val functionTypeList = ArrayList<FunctionTypeData>()
    /**
     * Holds the launching intent's extras and is reused as the extras of the next activity, so
     * keys like catId and funcType are passed on with the added row fields.
     */
    private lateinit var bundle: Bundle
    /**
     * Known values are 0 registration, 1 inspection, 2 quick registration, 3 work order and 5
     * dynamic. Any other value gets no heading and no target activity.
     */
    private var funcType = 0
    private var isQuickReg = false
    private var showRegCount = false
    /**
     * Set only when the list has more than one row. It stays false on the single-row path, so
     * goToFunctionActivity reads position 0 as a normal row there.
     */
    private var hasAllWorkOrdersListItem = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_function_type_name)

        auth = Auth(this)
        // The !! makes the activity throw if it is started without extras.
        bundle = intent.extras!!

        val category = bundle.getInt("catId", 0)
        funcType = bundle.getInt("funcType", 0)
        LogUtility.i(TAG, "category: $category, funcType: $funcType")

        val customText = CustomText(this)

        // Inspection has no branch here, so its heading keeps whatever text the layout gives it.
        findViewById<TextView>(R.id.function_type_heading).run {
            when (funcType) {
                FUNCTION_TYPE_REG -> text = customText.getText(KEY_REG_TYPE_HEADING)
                FUNCTION_TYPE_QUICK_REG -> {
                    isQuickReg = true
                    text = customText.getText(KEY_QUICK_REG_TYPE_HEADING)
                }
                FUNCTION_TYPE_WORK_ORDER -> {
                    text = customText.getText(KEY_WO_TYPE_HEADING)
                    showRegCount = true
                }
                FUNCTION_TYPE_DYNAMIC -> {
                text = customText.getText(KEY_DYNAMIC_FUNCTION_HEADING)
            }
            }
        }

        val db = DatabaseHelper.getInstance(this)
        // isQuickReg is true only for funcType 2, and the created-work-orders flag only for
        // funcType 3.
        val cursor = FunctionDao
            .getFunctionListWithWritePermission(db, category, funcType, isQuickReg, isCreatedWorkOrdersList(funcType), TAG)

        // A null cursor leaves the list empty, so the else branch below shows an empty list.
        // Columns are looked up by name and throw if missing; the flag columns count as true only
        // when they equal 1.
        cursor?.run {
            if (moveToFirst()) {
                do {
                    val functionName = getString(getColumnIndexOrThrow("Name"))
                    val formId = getInt(getColumnIndexOrThrow("FormId"))
                    val funcNameId = getInt(getColumnIndexOrThrow("Function_Id"))
                    val isProjectRequired = getInt(getColumnIndexOrThrow("IsProjectRequired")) == 1
                    val isFixedTitle = getInt(getColumnIndexOrThrow("IsFixedTitle")) == 1
                    val showStatusOnMainForm = getInt(getColumnIndexOrThrow("ShowStatusOnMainForm"))
                    val dayStartStatus = getInt(getColumnIndexOrThrow("DayStartStatus"))
                    val dayEndStatus = getInt(getColumnIndexOrThrow("DayEndStatus"))

                    val data = FunctionTypeData(
                        functionName,
                        formId,
                        funcNameId,
                        isProjectRequired,
                        isFixedTitle,
                        showStatusOnMainForm,
                        dayStartStatus,
                        dayEndStatus
                    )

                    functionTypeList.add(data)
                } while (moveToNext())
            }
        }
        cursor?.close()

        // If there is just one function type, go directly to the function activity.
        if (1 == functionTypeList.size) {
            goToFunctionActivity(0)
        } else {
            hasAllWorkOrdersListItem = auth.enableViewAllWorkOrders
            // add all work orders list item if enabled
            if (hasAllWorkOrdersListItem && funcType == FUNCTION_TYPE_WORK_ORDER) {
                val allWorkOrdersText = customText.getText(
                    KEY_ALL_WORK_ORDERS_LIST_ITEM,
                    this,
                    R.string.all_work_orders_list_item
                )

                // The entry is placed at index 0 with only a name, which is why FunctionTypeData's
                // other fields are nullable.
                functionTypeList.add(
                    0,
                    FunctionTypeData(
                        functionName = allWorkOrdersText,
                        formId = null,
                        funcNameId = null,
                        isProjectRequired = null,
                        isFixedTitle = null,
                        showStatusOnMainForm = null,
                        dayStartStatus = null,
                        dayEndStatus = null
                    )
                )
            }

            val recyclerView: RecyclerView = findViewById(R.id.function_type_recycler_view)
            recyclerView.setHasFixedSize(true)
            val layoutManager = LinearLayoutManager(this)
            recyclerView.layoutManager = layoutManager
            recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, layoutManager.orientation))

            val hasAllWorkOrderListHeading =
                hasAllWorkOrdersListItem && funcType == FUNCTION_TYPE_WORK_ORDER
            // The !! throws if the helper returns no writable database. showRegCount is true only
            // for work orders.
            val database = DatabaseHelper.getInstance(this).myWritableDatabase
            recyclerView.adapter =
                FunctionTypeAdapter(this, functionTypeList, showRegCount, hasAllWorkOrderListHeading, database!!)
        }
    }

    /**
     * Checked on every resume, so logging out elsewhere closes this screen when the user returns
     * to it.
     */
    override fun onResume() {
        super.onResume()
        if (!auth.isLoggedIn)
            finish()
    }

    /**
     * position indexes functionTypeList and must be in range. The row is read before the type
     * switch, even for the all-work-orders entry.
     */
    private fun goToFunctionActivity(position: Int) {
        val data = functionTypeList[position]

        var intent: Intent? = null
        when (funcType) {
            FUNCTION_TYPE_REG -> intent = Intent(this, RegistrationActivity::class.java)
            // If GPS is off, nothing is started. The dialog cannot be cancelled, its OK button
            // finishes the activity, and the early return skips the finish at the end so the
            // screen stays open until OK is pressed.
            FUNCTION_TYPE_INSPECTION -> {
                // Check if GPS is enabled
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    intent = Intent(this, InspectionActivity::class.java)
                } else {
                    val alert = AlertDialog.Builder(this).create()
                    alert.setCancelable(false)
                    alert.setMessage(getString(R.string.please_enable_gps))
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok)) { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }
                    alert.show()
                    return
                }
            }
            FUNCTION_TYPE_WORK_ORDER -> {
                // Position 0 means the all-work-orders entry only when that entry was added.
                // Otherwise position 0 is an ordinary work order row.
                intent = if (hasAllWorkOrdersListItem && position == 0) {
                    Intent(this, AllWorkOrdersListActivity::class.java)
                } else {
                    Intent(this, WorkOrderListActivity::class.java)
                }
            }
            FUNCTION_TYPE_QUICK_REG -> intent = Intent(this, QuickRegistrationActivity::class.java)
            FUNCTION_TYPE_DYNAMIC -> intent = Intent(this, RegistrationActivity::class.java)
        }

        // An unmatched funcType leaves intent null. Nothing is started, but the activity still
        // finishes below.
        if (null != intent) {
            // The row fields are skipped for the all-work-orders entry because they are null and
            // the !! would throw. The two boolean keys are written only when true, so the receiver
            // finds them absent rather than false.
            if (funcType != FUNCTION_TYPE_WORK_ORDER || !hasAllWorkOrdersListItem || position != 0) {
                bundle.putInt("formId", data.formId!!)
                bundle.putInt("funcNameId", data.funcNameId!!)
                bundle.putString("functionName", data.functionName)
                if (data.isProjectRequired!!) bundle.putBoolean("IsProjectRequired", true)
                if (data.isFixedTitle!!) bundle.putBoolean("IsFixedTitle", true)
                bundle.putInt("ShowStatusOnMainForm", data.showStatusOnMainForm!!)
                bundle.putInt("DayStartStatus", data.dayStartStatus!!)
                bundle.putInt("DayEndStatus", data.dayEndStatus!!)
            }
            intent.putExtras(bundle)
            startActivity(intent)
        }

        // Finishing after every launch removes this chooser from the back stack.
        finish()
    }

    override fun onItemClick(position: Int) {
        goToFunctionActivity(position)
    }

    private fun isCreatedWorkOrdersList(functionType: Int): Boolean {
        return functionType == FUNCTION_TYPE_WORK_ORDER
    }

    /**
     * Every field except functionName is non-null for rows read from the database and null only
     * for the all-work-orders entry.
     */
    data class FunctionTypeData(
        val functionName: String,
        val formId: Int?,
        val funcNameId: Int?,
        val isProjectRequired: Boolean?,
        val isFixedTitle: Boolean?,
        val showStatusOnMainForm: Int?,
        val dayStartStatus: Int?,
        val dayEndStatus: Int?
    )

    companion object {
        private const val TAG = "FunctionsTypeNameActivity"

        /**
         * These values must match the funcType integers the launching screen puts in the extras.
         */
        private const val FUNCTION_TYPE_REG = 0
        private const val FUNCTION_TYPE_INSPECTION = 1
        private const val FUNCTION_TYPE_QUICK_REG = 2
        private const val FUNCTION_TYPE_WORK_ORDER = 3
        private const val FUNCTION_TYPE_DYNAMIC = 5

        /**
         * Keys passed to CustomText to look up heading texts. The all-work-orders key falls back
         * to the string resource R.string.all_work_orders_list_item.
         */
        private const val KEY_REG_TYPE_HEADING = "RegType_List_Heading"
        private const val KEY_QUICK_REG_TYPE_HEADING = "QuickRegType_List_Heading"
        private const val KEY_WO_TYPE_HEADING = "WoTypeList_Heading"
        private const val KEY_DYNAMIC_FUNCTION_HEADING = "DynamicFunction_List_Heading"
        private const val KEY_ALL_WORK_ORDERS_LIST_ITEM = "all_work_orders_list_item"
    }
}

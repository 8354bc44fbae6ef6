package no.qualebex.collectorpro.ui.workorder

import android.app.AlertDialog
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import no.qualebex.collectorpro.Config
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.WorkOrderDao
import no.qualebex.collectorpro.domain.network.retrofit.price.PriceService
import no.qualebex.collectorpro.domain.utilities.StatusUtility
import no.qualebex.collectorpro.ui.datafields.DataFieldsFactory
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.dialogs.ConfirmAcceptWorkOrderDialogFragment

/**
 * Read-only view of a work order that is not yet accepted, or was updated on the web. Opening it
 * marks the order READ; the user then accepts it (and it opens in WorkOrderActivity) or rejects it.
 * Started for result by the work order lists and the map with the same extras as WorkOrderActivity
 * plus "Status" and "isUpdated".
 */
@AndroidEntryPoint(AppCompatActivity::class)
class WorkOrderPreviewActivity : Hilt_WorkOrderPreviewActivity(),
    ConfirmAcceptWorkOrderDialogFragment.OnConfirmAcceptWorkOrderDialogFragmentInteractionListener {

    @Inject
    lateinit var statusUploader: StatusUploader

    @Inject
    lateinit var workOrderUploader: WorkOrderUploader

    @Inject
    lateinit var priceService: PriceService

    private lateinit var db: SQLiteDatabase
    private lateinit var extras: Bundle
    private var guid: String? = null
    private var formId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.workorder_preview)
        db = DatabaseHelper.getInstance(this).myWritableDatabase
        extras = intent.extras!!
        guid = extras.getString("guid")
        formId = extras.getInt("formId")

        findViewById<TextView>(R.id.preview_heading).text = extras.getString("functionName") ?: getString(R.string.workOrder)
        WorkOrderDao.getWorkOrder(guid, db, TAG)?.use { cursor ->
            if (cursor.moveToFirst()) {
                findViewById<TextView>(R.id.preview_title).text = cursor.getString(cursor.getColumnIndexOrThrow("Title"))
                findViewById<TextView>(R.id.preview_description).text = cursor.getString(cursor.getColumnIndexOrThrow("Description"))
            }
        }
        // The server's preview lines, stored as [{"DfId":..,"Title":..,"Value":..}]
        val lines = findViewById<LinearLayout>(R.id.preview_lines)
        val preview = WorkOrderDao.getWorkOrderPreviewJsonArray(guid, db, TAG)
        for (i in 0 until preview.length()) {
            val line = preview.getJSONObject(i)
            val textView = TextView(this)
            textView.setTextColor(getColor(R.color.white))
            textView.text = "${line.optString("Title")}: ${line.optString("Value")}"
            lines.addView(textView)
        }

        // A new order is marked READ the first time it is opened; an updated one keeps its status
        // until it is accepted again.
        if (extras.getInt("Status") < Config.Status.READ.id) {
            setStatus(Config.Status.READ.id)
        }

        findViewById<Button>(R.id.preview_accept).setOnClickListener {
            val dialog = ConfirmAcceptWorkOrderDialogFragment()
            val arguments = Bundle()
            arguments.putString(ConfirmAcceptWorkOrderDialogFragment.ARGUMENT_TITLE, getString(R.string.accept))
            arguments.putString(ConfirmAcceptWorkOrderDialogFragment.ARGUMENT_MESSAGE, getString(R.string.accept_work_order_question))
            arguments.putBoolean(ConfirmAcceptWorkOrderDialogFragment.ARGUMENT_HAS_REMEMBER_LAST_VALUE, hasFieldsWithRememberLastValue())
            dialog.arguments = arguments
            dialog.show(supportFragmentManager, "Confirm Accept Work Order Dialog Fragment")
        }
        findViewById<Button>(R.id.preview_reject).setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.reject_work_order_question)
                .setPositiveButton(R.string.yes) { _, _ ->
                    setStatus(Config.Status.REJECTED.id)
                    setResult(RESULT_OK)
                    finish()
                }
                .setNegativeButton(R.string.no) { dialog, _ -> dialog.cancel() }
                .show()
        }
    }

    /**
     * Accepts the order and opens it for work with the extras this screen was started with.
     */
    override fun workOrderAccepted(useRememberLastValues: Boolean) {
        setStatus(Config.Status.ACCEPTED.id)
        val workOrderExtras = Bundle(extras)
        workOrderExtras.remove("Status")
        workOrderExtras.remove("isUpdated")
        workOrderExtras.putBoolean("isAddNew", false)
        workOrderExtras.putBoolean("useRememberLastValue", useRememberLastValues)
        startActivity(Intent(this, WorkOrderActivity::class.java).putExtras(workOrderExtras))
        setResult(RESULT_OK)
        finish()
    }

    private fun setStatus(status: Int) {
        StatusUtility.setStatus(this, guid, status, null, 3, true, false, statusUploader, TAG)
    }

    /**
     * Builds the main form's fields, as WorkOrderActivity would, to see whether any of them
     * remembers its last value; sub-forms (type 13) are left out.
     */
    private fun hasFieldsWithRememberLastValue(): Boolean {
        val factory = DataFieldsFactory(this)
        DataFieldDao.getFormFields(formId, db, TAG)?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val fieldSettings = FieldSettings(cursor)
                    if (fieldSettings.type == 13) continue
                    fieldSettings.setDataFieldSetupWithReadOnlyToTrue()
                    fieldSettings.functionType = 3
                    val field = factory.getField(fieldSettings, 0, guid, false, null, statusUploader, workOrderUploader, priceService)
                    if (field?.isRememberLastValue == true) return true
                } while (cursor.moveToNext())
            }
        }
        LogUtility.i(TAG, "No fields with remember last value in form $formId")
        return false
    }

    companion object {
        private const val TAG = "WorkOrderPreviewActivity"
    }
}

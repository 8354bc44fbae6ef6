/*
 * Runs the screen for filling in one form of a work order, either as a new work order, an existing
 * one or a subform. onCreate reads the intent extras and decides from the guid whether the work
 * order already exists. It then builds the optional project field and the data fields from the
 * form definition, restores values saved earlier for the same guid, form and index, applies role
 * permissions for the current status and attaches triggers. Saving goes through validateAndSave,
 * which checks the title and every field, and then saveData. saveData writes the field values as a
 * JSON array into a FunctionData row, creates the work order on its first save and queues an
 * upload. Dialog fragments and activity results hand values back through the listener methods,
 * which find the target field in the shared fieldList by data field id.
 */
package no.qualebex.collectorpro.ui.workorder

import androidx.appcompat.app.AppCompatActivity
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.qualebex.collectorpro.Config
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.datasync.objectdb.ObjectDatabaseUpdateHandler
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.UploadWorkOrder
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.WorkOrderDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables.DataFieldRolePermission
import no.qualebex.collectorpro.domain.model.objectdb.ObjectDatabase
import no.qualebex.collectorpro.domain.model.roaddb.SqliteRoadDatabase
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.retrofit.price.PriceService
import no.qualebex.collectorpro.domain.utilities.AttachmentFileUtility
import no.qualebex.collectorpro.domain.utilities.CustomText
import no.qualebex.collectorpro.domain.utilities.DataFieldRolesUtility
import no.qualebex.collectorpro.domain.utilities.PermissionUtility
import no.qualebex.collectorpro.domain.utilities.StatusUtility
import no.qualebex.collectorpro.domain.workday.WorkDayTracking
import no.qualebex.collectorpro.ui.datafields.Condition
import no.qualebex.collectorpro.ui.datafields.DataFieldsFactory
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.datafields.fields.Attachment
import no.qualebex.collectorpro.ui.datafields.fields.CheckBoxList
import no.qualebex.collectorpro.ui.datafields.fields.DateTime
import no.qualebex.collectorpro.ui.datafields.fields.DateTimeRange
import no.qualebex.collectorpro.ui.datafields.fields.DoubleDropDown
import no.qualebex.collectorpro.ui.datafields.fields.DropDown
import no.qualebex.collectorpro.ui.datafields.fields.Gps
import no.qualebex.collectorpro.ui.datafields.fields.GpsTrail
import no.qualebex.collectorpro.ui.datafields.fields.NvdbObject
import no.qualebex.collectorpro.ui.datafields.fields.ObjectDb
import no.qualebex.collectorpro.ui.datafields.fields.Photo
import no.qualebex.collectorpro.ui.datafields.fields.RadioButtonList
import no.qualebex.collectorpro.ui.datafields.fields.Signature
import no.qualebex.collectorpro.ui.datafields.fields.SignatureV2
import no.qualebex.collectorpro.ui.datafields.fields.SubForm
import no.qualebex.collectorpro.ui.datafields.fields.TimeLog
import no.qualebex.collectorpro.ui.datafields.fields.Trip
import no.qualebex.collectorpro.ui.datafields.fields.WorkDayButtons
import no.qualebex.collectorpro.ui.datafields.systemfields.Project
import no.qualebex.collectorpro.ui.datafields.triggers.TriggerManager
import no.qualebex.collectorpro.ui.dialogs.ChangeStatusDialogFragment
import no.qualebex.collectorpro.ui.dialogs.ChecklistItemSelectorDialogFragment
import no.qualebex.collectorpro.ui.dialogs.DateTimeSelectorDialogFragment
import no.qualebex.collectorpro.ui.dialogs.DropdownListItemSelectorDialogFragment
import no.qualebex.collectorpro.ui.dialogs.MapDialogFragment
import no.qualebex.collectorpro.ui.dialogs.ProjectSelectorDialogFragment
import no.qualebex.collectorpro.ui.dialogs.RadioButtonListItemSelectorDialogFragment
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import no.qualebex.collectorpro.domain.datasync.nvdb.RoadDbDownloaderService

/**
 * Hilt generates Hilt_WorkOrderActivity as the base class. Implementing the selector listener
 * interfaces lets each dialog report a choice back here, where it is routed to the matching field
 * through getField.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class WorkOrderActivity : Hilt_WorkOrderActivity(),
    DropdownListItemSelectorDialogFragment.OnDropdownListItemSelectorListener,
    DateTimeSelectorDialogFragment.OnDateTimeSelectorListener,
    ProjectSelectorDialogFragment.OnProjectSelectorListener,
    ChecklistItemSelectorDialogFragment.OnChecklistItemSelectorListener,
    RadioButtonListItemSelectorDialogFragment.OnRadioButtonListItemSelectorListener,
    ChangeStatusDialogFragment.OnStatusUpdateListener,
    MapDialogFragment.OnMarkerUpdateListener {

    /**
     * Injected by Hilt during super.onCreate. It is only passed on to every non-subform field the
     * factory builds in generateFields.
     */
    @Inject
    lateinit var priceService: PriceService

    private lateinit var auth: Auth
    private lateinit var databaseHelper: DatabaseHelper
    /**
     * The helper singleton's writable database. Every DAO call, insert and update in this activity
     * goes through it, so it is assigned before any other step in onCreate.
     */
    private lateinit var db: SQLiteDatabase
    private lateinit var customText: CustomText
    private lateinit var rtc: RunTimeConfig
    /**
     * Built after super.onCreate so that the injected workOrderUploader is already set. Only used
     * to start a trip when the StartTheTrip extra was set.
     */
    private lateinit var workDayTracking: WorkDayTracking

    private lateinit var woTitle: EditText
    private lateinit var woDescription: EditText
    private lateinit var titleText: TextView
    private lateinit var titleDescription: TextView
    private lateinit var formListLayout: LinearLayout
    /**
     * The intent extras. onCreate writes the guid back into it, and the whole bundle is handed to
     * TriggerManager.attach.
     */
    private lateinit var bundle: Bundle

    /**
     * Function name from the extras. It is shown as the heading, used as the fallback title for
     * fixed-title work orders in makeNewWorkOrder, and used as the attachment title, where formId
     * is the fallback when it is null.
     */
    private var workOrderTitle: String? = null
    /**
     * Identifies the work order across FunctionData rows, status changes and uploads. When the
     * extras carry none, generateUUID creates one, so after onCreate it is treated as non-null
     * everywhere.
     */
    var guid: String? = null
    /**
     * IndexNo of this screen's FunctionData row. A missing or zero extra is replaced with the
     * current epoch milliseconds. setPreviousData overwrites it with the stored IndexNo, and a
     * copy-previous save gives it a fresh time.
     */
    private var index: Long = 0
    private var funcNameId: Int = 0
    /**
     * When true, every field's setup is forced read-only and data changes never re-enable the save
     * buttons.
     */
    private var isReadOnly: Boolean = false

    /**
     * Built only when a project is required and the runtime config has hasProject, so it stays
     * null otherwise. It is kept out of fieldList and is saved separately through
     * updateWorkOrderProject.
     */
    private var systemProjectField: Project? = null
    /**
     * Created at most once by addStatusButton. Null means the button has not been added yet.
     */
    private var statusButton: Button? = null
    private var btnSave: Button? = null
    private var isProjectRequired: Boolean = false
    private var rememberLastUsedProject: Boolean = false
    /**
     * The extra defaults to true when absent. setPreviousData sets it to true when no stored row
     * exists, and the first insert in saveData clears it.
     */
    private var isAddNew: Boolean = false
    /**
     * Starts true and becomes false when workOrderExists finds the guid in the database, or after
     * the first save-and-retain of a new work order. It decides title validation, title locking,
     * project read-only state, remembered values and whether the status button can appear.
     */
    private var isMakeWorkOrder = true


    //For new wo
    private var isMakeWorkOrderSubForm = false
    /**
     * When set, every call to saveData also calls workDayTracking.startTrip.
     */
    private var startTheTrip: Boolean = false
    /**
     * Copy mode. Only retainable values are taken from the stored row, and the next save inserts a
     * new row with a fresh index instead of updating the source row.
     */
    private var isCopyPrevious: Boolean = false
    /**
     * Every data field built for this form, in display order, excluding the system project field.
     * Validation, saving, lookups by id, permission updates and background cleanup all walk this
     * list.
     */
    private var fieldList = ArrayList<Field>()
    /**
     * Role permissions for the work order's current status. It is replaced by
     * createDataFieldPermissionsArrayListForCurrentStatus and read when setting read-only and
     * hidden states.
     */
    private var dataFieldRolePermissionArrayList = ArrayList<DataFieldRolePermission>()

    /**
     * Maps a field id to its object database value for this form. generateFields seeds it with "",
     * setPreviousData and the activity result fill it, and the same map instance is handed to each
     * subform field the factory builds.
     */
    private var currentFormObjectValuesForFieldIds = HashMap<Int, String>()

    private var formId: Int = 0
    private var parentFormId: Int = 0
    /**
     * Values passed in from the parent form, used only by the Condition rendering pass. It is null
     * when the extra is missing or is not a HashMap.
     */
    private var parentObjectValuesForFieldIds: HashMap<Int, String>? = null

    private var isRepeatable: Boolean = false
    private var isSubForm: Boolean = false

    /**
     * A value of 1 lets addStatusButton show the status button even when the form has fields that
     * are not subforms.
     */
    private var showStatusOnMainForm = 0

    private var isFixedTitle = false
    private var dayStartStatus: Int = 0
    /**
     * Both day statuses are forwarded to every field through its settings bundle and to the change
     * status dialog.
     */
    private var dayEndStatus: Int = 0
    private var userHasChangedTitleDescription: Boolean = false
    /**
     * Together with userHasChangedTitleDescription, this flag makes confirmCancel ask before
     * leaving. Both flags are cleared after a save-and-retain.
     */
    private var userHasChangeDataFieldData: Boolean = false
    /**
     * Applies remembered last values and the remembered project even when the work order already
     * exists, not only for new ones.
     */
    private var useRememberLastValue: Boolean = false

    @Inject
    lateinit var statusUploader: StatusUploader

    @Inject
    lateinit var workOrderUploader: WorkOrderUploader
    private var submitButtonHolder: LinearLayout? = null
    /**
     * Created only for non-subform screens, so every use checks it for null first.
     */
    private var submitAndRetain: Button? = null

    @Inject
    lateinit var objectDatabaseUpdateHandler: ObjectDatabaseUpdateHandler

    /**
     * Registered in onResume and unregistered in onPause. It is null while the activity is paused.
     */
    private var nvdbDownloadStatusChangedReceiver: NvdbDownloadStatusChangedReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.workorder_activity)

        //Initialize objects
        auth = Auth(this)
        databaseHelper = DatabaseHelper.getInstance(this)
        db = databaseHelper.myWritableDatabase
        customText = CustomText(this)
        rtc = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        // Needs the injected workOrderUploader, which Hilt sets in super.onCreate, so this line
        // has to stay after that call.
        workDayTracking = WorkDayTracking(this, workOrderUploader)

        //Retrieve ui variables
        woTitle = findViewById(R.id.workorder_new_title)
        woDescription = findViewById(R.id.workorder_new_description)
        val titleDescriptionLayout = findViewById<LinearLayout>(R.id.workOrder_title_des)
        titleText = findViewById(R.id.textView_title)
        titleText.text = customText.getText("WO_Title")
        titleDescription = findViewById(R.id.text_description)
        titleDescription.text = customText.getText("WO_Description")

        //Unpack passed data
        bundle = intent.extras!!

        // Logs every extra with its value to help diagnose how the screen was opened.
        for (key in bundle.keySet()) {
            LogUtility.i(TAG, "Bundle key: $key = \"" + bundle[key] + "\"")
        }

        workOrderTitle = bundle.getString("functionName")

        // The heading is set only for a non-empty name. A null name and an empty name are logged
        // as separate errors and leave the layout's default heading.
        if (workOrderTitle != null && !TextUtils.isEmpty(workOrderTitle)) {
            val tv = findViewById<TextView>(R.id.reg_activity_heading)
            tv.text = workOrderTitle
        } else if (workOrderTitle == null) {
            LogUtility.e(TAG, "Function name is null!")
        } else {
            LogUtility.e(TAG, "Function name is empty!")
        }

        // Example: opened without an "index" extra, getLong returns 0, and the index becomes the
        // current epoch milliseconds, which then tags a new row.
        index = bundle.getLong("index", 0L)
        if (index == 0L) {
            //Generate the index based on device time
            index = System.currentTimeMillis()
        }
        formId = bundle.getInt("formId")
        parentFormId = bundle.getInt("parentFormId")
        // The as? cast gives null instead of throwing when the extra is missing or of another
        // type. The warning is suppressed because the generic type cannot be checked at runtime.
        @Suppress("UNCHECKED_CAST")
        parentObjectValuesForFieldIds = bundle.getSerializable("parentObjectValuesForFieldIds") as? HashMap<Int, String>
        guid = bundle.getString("guid")
        funcNameId = bundle.getInt("funcNameId")
        isProjectRequired = bundle.getBoolean("IsProjectRequired", false)
        isFixedTitle = bundle.getBoolean("IsFixedTitle", false)
        isRepeatable = bundle.getBoolean("isRepeatable")
        LogUtility.i(TAG, "isRepeatable :$isRepeatable")
        isSubForm = bundle.getBoolean("isSubform")
        // Unlike the other flags, this one defaults to true, so callers must pass false explicitly
        // to load stored data.
        isAddNew = bundle.getBoolean("isAddNew", true)
        startTheTrip = bundle.getBoolean("StartTheTrip", false)
        isCopyPrevious = bundle.getBoolean("CopyPrevious", false)
        isReadOnly = bundle.getBoolean("isReadOnly", false)
        showStatusOnMainForm = bundle.getInt("ShowStatusOnMainForm")
        dayStartStatus = bundle.getInt("DayStartStatus")
        dayEndStatus = bundle.getInt("DayEndStatus")
        isMakeWorkOrderSubForm = bundle.getBoolean("IsMakeNewWorkOrderSubform", false)
        LogUtility.i(TAG, "ShowStatusOnMainForm :$showStatusOnMainForm")
        useRememberLastValue = bundle.getBoolean("useRememberLastValue", false)

        // A missing guid means a brand new work order. An existing guid is looked up, but not when
        // opening a new work order's subform, which keeps isMakeWorkOrder true.
        if (guid == null) {
            //New report - needs Guid, generate it
            guid = generateUUID()
        } else {
            //Report already has Guid, check if the work order exists, if its not subform
            if (!isMakeWorkOrderSubForm) {
                // workOrderExists also fills the title and description from the stored row. This
                // happens before the text watchers below are attached, so those setText calls do
                // not mark the title as changed by the user.
                if (workOrderExists(guid!!)) {
                    isMakeWorkOrder = false
                }
            }
        }

        LogUtility.i(TAG, "isMakeWorkOrder: $isMakeWorkOrder, isMakeWorkOrderSubForm: $isMakeWorkOrderSubForm")

        //Put guid back into the bundle, to always have it in the bundle if not there
        bundle.putString("guid", guid)

        // Fixed-title work orders hide the title and description block entirely, and
        // makeNewWorkOrder supplies their values later.
        if (isFixedTitle) {
            titleDescriptionLayout.visibility = View.GONE
        } else {
            // Any edit marks the title and description as changed, even one that restores the
            // original text.
            woTitle.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    userHasChangedTitleDescription = true
                }
            })
            woDescription.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    userHasChangedTitleDescription = true
                }
            })
            // The title and description of a work order that already exists stay locked.
            if (!isMakeWorkOrder) {
                disableTitleAndDescription()
            }
        }

        submitButtonHolder = findViewById(R.id.submitButtonHolder)
        formListLayout = findViewById(R.id.formListLayout)

        // Subforms never show the title block, whatever the fixed-title setting.
        if (isSubForm) {
            titleDescriptionLayout.visibility = View.GONE
        }

        // The order matters. Permissions must exist before fields are built, because building
        // applies them. The buttons must exist before disableSaveButtons dereferences btnSave.
        // Fields must exist before stored values are restored into them. Triggers are attached
        // last, over the filled fields. Any exception is logged and leaves the screen partly
        // built.
        try {
            createDataFieldPermissionsArrayListForCurrentStatus()
            showRegTypeFields()
            if (!hasWritePermissionForCurrentStatus()) {
                disableSaveButtons()
            }
            // This call may replace this.index with the stored IndexNo and may switch isAddNew to
            // true.
            setPreviousData(guid, formId, index) //submission
            // Runs after generateSystemFields, so a project stored on the work order overrides a
            // remembered one.
            setPreviousSystemData(guid) //submission
            val triggerManager = TriggerManager()
            triggerManager.attach(fieldList, bundle, this, workOrderUploader)
        } catch (e: Exception) {
            LogUtility.e(TAG, e)
        }

        //If odb exists, check for object database updates
        for (field in fieldList) {
            // The update check runs at most once, at the first object database or billable object
            // field. The loop breaks even when no object database exists on the device.
            if (field.dfTypeId == Config.DATA_FIELD_OBJECT_DB || field.dfTypeId == Config.DATA_FIELD_BILLABLE_OBJECT) {
                if (ObjectDatabase.isOdbExist(this)) {
                    objectDatabaseUpdateHandler.updateObjectDatabase()
                }
                break
            }
        }

        // Loads the attachment button's contents in the background, and also hides the button when
        // nothing is found.
        fetchAttachments()

        setDescriptionExpandableListener()

    }

    /**
     * Queries attachments on the IO dispatcher inside lifecycleScope, so the work is cancelled
     * when the activity is destroyed. It then switches to Main to bind or hide the button. It is
     * called again after submit-and-retain and after a subform save, so that files added since
     * then show up.
     */
    private fun fetchAttachments() {
        val attachmentsButton = findViewById<ImageButton>(R.id.file_attachments)
        lifecycleScope.launch(Dispatchers.IO) {
            // Returns the documents to list and per-file info. The title falls back to formId as
            // text when the function name is null.
            val (documentList, fileInfoMap) = AttachmentFileUtility.getAttachmentsData(
                db, customText.getText("LABEL_GLOBAL_ATTACHMENTS_HEADER", this@WorkOrderActivity, R.string.global_attachments_header),
                customText.getText("LABEL_GLOBAL_ATTACHMENTS_SUB_HEADER", this@WorkOrderActivity, R.string.global_attachments_sub_header),
                guid!!, formId, workOrderTitle ?: formId.toString(), funcNameId, TAG)
            if (documentList.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    bindFileAttachmentButton(attachmentsButton, this@WorkOrderActivity, documentList, fileInfoMap)
                }
            } else {
                withContext(Dispatchers.Main) {
                    attachmentsButton.visibility = View.GONE
                }
            }
        }
    }

    private fun setDescriptionExpandableListener() {
        val desc = woDescription.text
        // Only an existing work order with a non-empty description gets the expand toggle. Its
        // text was set by workOrderExists before this runs.
        if (desc != null && desc.isNotEmpty() && !isMakeWorkOrder) {

            val workOrderActivity = this

            // post defers the check until after layout. Before that, the EditText's layout and
            // line count are not available.
            woDescription.post {
                val maxLines = workOrderActivity.resources.getInteger(R.integer.number_of_work_order_description_max_lines_collapsed)

                // The toggle is only set up when the view currently uses the collapsed line limit
                // from resources.
                if (workOrderActivity.woDescription.maxLines == maxLines) {
                    // Example: with a collapsed limit of 3 and a description that wraps to 5
                    // lines, the arrow is shown and the layout becomes clickable. At 3 lines or
                    // fewer nothing changes.
                    if (workOrderActivity.woDescription.layout.lineCount > maxLines) {
                        val expandImage = workOrderActivity.findViewById<ImageView>(R.id.expand_description_image_view)

                        expandImage.visibility = View.VISIBLE

                        val descriptionLayout = workOrderActivity.findViewById<ConstraintLayout>(R.id.work_order_description_layout)

                        // Each click compares the current maxLines with the collapsed value.
                        // ObjectAnimator animates maxLines through setMaxLines, and the arrow icon
                        // is swapped to match the new state.
                        descriptionLayout.setOnClickListener {
                            if (workOrderActivity.woDescription.maxLines == workOrderActivity.resources.getInteger(R.integer.number_of_work_order_description_max_lines_collapsed)) {
                                val descriptionExpandAnimation = ObjectAnimator.ofInt(workOrderActivity.woDescription, "maxLines", workOrderActivity.resources.getInteger(R.integer.number_of_work_order_description_max_lines_expanded))
                                descriptionExpandAnimation.duration = workOrderActivity.resources.getInteger(R.integer.expand_collapse_animation_duration).toLong()
                                descriptionExpandAnimation.start()
                                expandImage.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24)
                            } else {
                                val descriptionExpandAnimation = ObjectAnimator.ofInt(workOrderActivity.woDescription, "maxLines", workOrderActivity.resources.getInteger(R.integer.number_of_work_order_description_max_lines_collapsed))
                                descriptionExpandAnimation.duration = workOrderActivity.resources.getInteger(R.integer.expand_collapse_animation_duration).toLong()
                                descriptionExpandAnimation.start()
                                expandImage.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Setting true re-enables the save buttons only when the screen is editable and the current
     * status grants write permission. Setting false only clears the flag and leaves the buttons as
     * they are. disableSaveButtons calls this with false.
     */
    fun setUserHasChangeDataFieldData(value: Boolean) {
        userHasChangeDataFieldData = value
        if (value) {
            if (!isReadOnly && hasWritePermissionForCurrentStatus()) {
                enableSaveButtons()
            }
        }
    }

    public override fun onResume() {
        super.onResume()
        // On every resume, each subform field's value is reset to an empty string.
        for (field in fieldList) {
            if (field.dfTypeId == Config.DATA_FIELD_SUBFORM) {
                field.valueForField = ""
            }
        }
        // A new receiver is created for each resume. The filter matches the road database download
        // status action with the default category.
        nvdbDownloadStatusChangedReceiver = NvdbDownloadStatusChangedReceiver()
        LocalBroadcastManager.getInstance(this).registerReceiver(nvdbDownloadStatusChangedReceiver!!, IntentFilter(RoadDbDownloaderService.ACTION_NVDB_DOWNLOAD_STATUS_CHANGED).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    public override fun onPause() {
        super.onPause()
        if (nvdbDownloadStatusChangedReceiver != null) {
            // Unregisters the same instance registered in onResume and then drops it, so a later
            // onResume registers a fresh one.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(nvdbDownloadStatusChangedReceiver!!)
            nvdbDownloadStatusChangedReceiver = null
        }
    }


    /**
     * Each field's finalizeBackground runs before the superclass teardown.
     */
    public override fun onDestroy() {
        // make sure there are no threads running in background
        finalizeBackground()
        super.onDestroy()
    }

    /**
     * Back goes through confirmCancel instead of closing straight away.
     */
    override fun onBackPressed() {
        confirmCancel()
    }

    private fun confirmCancel() {
        // Asks only when the user changed the title, the description or field data since the last
        // save. Yes closes without saving, and No just dismisses the dialog.
        if (userHasChangeDataFieldData || userHasChangedTitleDescription) {
            val builder = AlertDialog.Builder(this)

            builder.setMessage(R.string.are_you_sure)
                    .setPositiveButton(R.string.yes) { _, _ -> finish() }
                    .setNegativeButton(R.string.no) { dialog, _ -> dialog.cancel() }

            builder.show()
        } else {
            finish()
        }
    }

    /**
     * Looks up the work order row by guid. A null cursor or an empty result means it does not
     * exist. As a side effect, an existing row's Title and Description are copied into the edit
     * texts.
     */
    private fun workOrderExists(uuid: String): Boolean {
        val workOrder = WorkOrderDao.getWorkOrder(uuid, db, TAG)
        var workOrderExistsInDb = false
        if (workOrder != null) {
            workOrderExistsInDb = workOrder.moveToFirst()
            if (workOrderExistsInDb) {
                woTitle.setText(workOrder.getString(workOrder.getColumnIndexOrThrow("Title")))
                woDescription.setText(workOrder.getString(workOrder.getColumnIndexOrThrow("Description")))
            }
            // The cursor is closed whether or not a row was found.
            workOrder.close()
        }
        return workOrderExistsInDb
    }

    /**
     * Builds the id from the logged-in user id and the current milliseconds. Example: user 42 at
     * 123456 ms gives "42-123456".
     */
    private fun generateUUID(): String {
        val timeInt = System.currentTimeMillis()
        return auth.userId.toString() + "-" + timeInt
    }

    /**
     * Loads the stored row only when not adding new. The Data column holds the JSON array that
     * saveData writes, made of objects with DataFieldId, DataFieldTypeId and Value. When no row is
     * found, the screen switches to add-new so that the next save inserts a row.
     */
    private fun setPreviousData(guid: String?, formId: Int, index: Long) {
        var cursor: Cursor? = null
        if (!isAddNew) {
            cursor = getPreviousData(guid, formId, index) //submission (always on old wo)
        }
        if (cursor != null && cursor.moveToFirst()) {
            /*********USER HAS SUBMITTED THE REPORT PREVIOUSLY***********/
            val data = cursor.getString(cursor.getColumnIndexOrThrow("Data"))
            // Adopting the stored IndexNo makes the later update in saveData target this exact
            // row. Each field's settings get the same index.
            this.index = cursor.getLong(cursor.getColumnIndexOrThrow("IndexNo"))

            //find previous index number and set it here
            for (myField in fieldList) {
                myField.setFieldSettingsIndex(this.index)
            }

            try {
                val dataArr = JSONArray(data)

                var jObj: JSONObject
                var fieldId: Int

                // Every field scans the whole array, so if ids repeat, the last matching entry
                // wins. Example: with three fields and entries for ids 5 and 7, only fields 5 and
                // 7 receive values, and the third keeps its default or remembered value.
                for (field in fieldList) {
                    for (j in 0 until dataArr.length()) {
                        jObj = dataArr.getJSONObject(j)
                        fieldId = jObj.getInt("DataFieldId")

                        if (field.fieldId == fieldId) {
                            // In copy mode, only retainable fields take the old value. Other
                            // fields keep whatever generateFields gave them.
                            if (isCopyPrevious) {
                                //If this is a copied from a previous report, then add previous values for dfs where IsRetainable = true
                                if (field.isRetainable) {
                                    field.valueForField = jObj.getString("Value")
                                }
                            } else {
                                field.valueForField = jObj.getString("Value")
                            }

                            // Object database values are also copied into the shared map, so
                            // subforms and linked objects see the restored selection.
                            if (field.dfTypeId == Config.DATA_FIELD_OBJECT_DB) {
                                currentFormObjectValuesForFieldIds[field.fieldId] = jObj.getString("Value")
                            }

                        }
                    }
                }
            } catch (ex: Exception) {
                LogUtility.e(TAG, ex)
            }
        } else {
            // No stored row exists, so the next save will insert instead of update.
            isAddNew = true
        }

        cursor?.close()
    }

    /**
     * Reads the Project column of the work order row and applies it only when a project field was
     * built. A missing row leaves the field as it is.
     */
    private fun setPreviousSystemData(guid: String?) {
        val cursor = WorkOrderDao.getWorkOrder(guid, db, TAG) //submission (always on old wo)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val project = cursor.getString(cursor.getColumnIndexOrThrow("Project"))
                if (systemProjectField != null) {
                    systemProjectField!!.valueForField = project!!
                }
            }
            cursor.close()
        }
    }

    /**
     * Builds the system field and the data fields into formListLayout, then a horizontal row of
     * buttons. A subform gets one OK button that saves and closes. A main form gets
     * submit-and-retain on the left, which saves and stays, and save on the right, which saves and
     * closes.
     */
    private fun showRegTypeFields() { //this is main workorder form

        generateSystemFields()

        generateFields()

        val spacing = resources.getDimension(R.dimen.small_spacing).toInt()
        // Both buttons share these params with weight 1, so they split the row's width equally.
        val mParam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        mParam.setMargins(spacing, spacing, spacing, spacing)
        val submitButtonsHolderLayout = LinearLayout(this)
        submitButtonsHolderLayout.orientation = LinearLayout.HORIZONTAL
        submitButtonsHolderLayout.layoutParams = mParam
        btnSave = Button(this)
        if (isSubForm) {
            btnSave!!.text = getText(R.string.ok)
        } else {
            //create and add the "Submit and retain" button
            submitAndRetain = Button(this)
            submitAndRetain!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.form_button_text_size))
            submitAndRetain!!.setTextColor(ContextCompat.getColor(this, R.color.button_text_color))
            submitAndRetain!!.isAllCaps = true
            submitAndRetain!!.layoutParams = mParam
            submitAndRetain!!.text = customText.getText("Work_Btn_SubmitnRetain", this, R.string.save_and_retain)
            submitAndRetain!!.setBackgroundResource(R.drawable.button_submit_left_orange)
            // After saving without closing, the attachment list is fetched again, so files saved
            // with this submission appear.
            submitAndRetain!!.setOnClickListener {
                validateAndSave(false)
                fetchAttachments()
            }
            submitButtonsHolderLayout.addView(submitAndRetain)
            btnSave!!.text = getText(R.string.save)
        }
        btnSave!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.form_button_text_size))
        btnSave!!.setTextColor(ContextCompat.getColor(this, R.color.button_text_color))
        btnSave!!.layoutParams = mParam
        btnSave!!.setBackgroundResource(R.drawable.button_submit_right_yellow)
        btnSave!!.isAllCaps = true
        btnSave!!.setOnClickListener { validateAndSave(true) }
        submitButtonsHolderLayout.addView(btnSave)
        // Called after the fields are added, so the status button sits below them in
        // formListLayout.
        addStatusButton()
        submitButtonHolder!!.addView(submitButtonsHolderLayout)
    }

    private fun addStatusButton() {
        // The null check keeps repeated calls, such as the one from resetStateToSavedWorkOrder,
        // from adding a second button.
        if (statusButton == null) {
            // The button appears only on a main form of a work order that already exists, when the
            // form has only subforms or ShowStatusOnMainForm is 1, and when the current status
            // grants status change or comment permission.
            if (!isSubForm && !isMakeWorkOrder && (hasOnlySubForms() || showStatusOnMainForm == 1) && hasStatusOrCommentPermission()) {
                val spacing = resources.getDimension(R.dimen.small_spacing).toInt()
                val mediumSpacing = resources.getDimension(R.dimen.medium_spacing).toInt()
                val mParam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                mParam.setMargins(mediumSpacing, mediumSpacing, mediumSpacing, spacing)

                statusButton = Button(this)
                statusButton!!.setText(R.string.status)
                statusButton!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, statusButton!!.resources.getDimension(R.dimen.form_button_text_size))
                statusButton!!.layoutParams = mParam
                statusButton!!.setTextColor(ContextCompat.getColor(this, R.color.button_text_color))
                statusButton!!.setBackgroundResource(R.drawable.shape_rounded_corner_button_orange)

                // The dialog gets the guid, the day statuses, the function type and funcNameId.
                // Its result comes back through onStatusUpdated.
                statusButton!!.setOnClickListener {
                    val changeStatusDialogFragment = ChangeStatusDialogFragment()
                    val bundle = Bundle()
                    bundle.putString("ARGUMENT_GUID", guid)
                    bundle.putInt("ARGUMENT_DAY_START_STATUS", dayStartStatus)
                    bundle.putInt("ARGUMENT_DAY_END_STATUS", dayEndStatus)
                    bundle.putInt("ARGUMENT_FUNCTION_TYPE", 3)
                    bundle.putInt("ARGUMENT_FUNCTION_NAME_ID", funcNameId)
                    changeStatusDialogFragment.arguments = bundle
                    changeStatusDialogFragment.show(supportFragmentManager, "Change Status Dialog Fragment")
                }
                formListLayout.addView(statusButton)
            }
        }
    }

    /**
     * Locks the title and description and greys out their labels and backgrounds. It is used for
     * existing work orders and after the first save-and-retain.
     */
    private fun disableTitleAndDescription() {
        woTitle.isEnabled = false
        woDescription.isEnabled = false

        // the colour of the title text will become lighter than the text inputs
        titleText.setTextColor(ContextCompat.getColor(this, R.color.field_disabled))
        titleDescription.setTextColor(ContextCompat.getColor(this, R.color.field_disabled))

        // the grey background also applies when the edit text is in edit state
        woTitle.background = ResourcesCompat.getDrawable(resources, R.drawable.shape_rounded_corners_grey, null)
        woDescription.background = ResourcesCompat.getDrawable(resources, R.drawable.shape_rounded_corners_grey, null)
    }

    /**
     * After the first save, subform fields stop treating the work order as one still being
     * created.
     */
    private fun setIsMakeNewWorkOrderForSubForms() {
        for (myField in fieldList) {
            if (myField.dfTypeId == Config.DATA_FIELD_SUBFORM) {
                (myField as SubForm).isNewWorkOrder = false
            }
        }
    }

    /**
     * Restores both buttons' enabled state and colours. The retain button is skipped when it does
     * not exist, as on subforms.
     */
    private fun enableSaveButtons() {
        btnSave!!.isEnabled = true
        btnSave!!.setBackgroundResource(R.drawable.button_submit_right_yellow)
        if (submitAndRetain != null) {
            submitAndRetain!!.isEnabled = true
            submitAndRetain!!.setBackgroundResource(R.drawable.button_submit_left_orange)
        }
    }

    /**
     * Disables the buttons with grey backgrounds and clears the data-changed flag. The
     * title-changed flag is left as it is.
     */
    private fun disableSaveButtons() {
        btnSave!!.isEnabled = false
        btnSave!!.setBackgroundResource(R.drawable.button_submit_right_grey)
        if (submitAndRetain != null) {
            submitAndRetain!!.isEnabled = false
            submitAndRetain!!.setBackgroundResource(R.drawable.button_submit_left_grey)
        }
        setUserHasChangeDataFieldData(false)
    }

    private fun hasStatusOrCommentPermission(): Boolean {
        val hasStatusOrCommentPermission: Boolean
        // Looks up the function's permission for the work order's current status in the database
        // on each call. The result passes if it grants either status change or comment.
        val permission = FunctionDao.getPermissionForStatus(DatabaseHelper.getInstance(this), funcNameId, WorkOrderDao.getCurrentStatusForWorkOrder(db, guid!!), TAG)
        hasStatusOrCommentPermission = PermissionUtility.hasStatusChangePermission(permission) || PermissionUtility.hasCommentPermission(permission)
        return hasStatusOrCommentPermission
    }

    /**
     * Queries the permission for the current status afresh on every call. The result therefore
     * follows status changes without any caching.
     */
    private fun hasWritePermissionForCurrentStatus(): Boolean {
        val hasWritePermissionForCurrentStatus: Boolean
        val permission = FunctionDao.getPermissionForStatus(DatabaseHelper.getInstance(this), funcNameId, WorkOrderDao.getCurrentStatusForWorkOrder(db, guid!!), TAG)

        hasWritePermissionForCurrentStatus = PermissionUtility.hasWritePermission(permission)
        return hasWritePermissionForCurrentStatus
    }

    /**
     * Returns false at the first field whose type id is not 13. It returns true when every field
     * has type 13, and also when the form has no fields at all. The cursor is closed on both
     * paths.
     */
    private fun hasOnlySubForms(): Boolean {
        val hasOnlySubForms: Boolean
        val dataFieldTypes = DataFieldDao.getFormFields(formId, db, TAG) //Get all fields
        if (dataFieldTypes!!.moveToFirst()) {
            do {
                if (dataFieldTypes.getInt(dataFieldTypes.getColumnIndexOrThrow("DataFieldTypeId")) != 13) { //If the dataFieldTypeId is not equal to sub form...
                    dataFieldTypes.close()
                    return false
                }
            } while (dataFieldTypes.moveToNext())
        }
        dataFieldTypes.close()
        hasOnlySubForms = true
        return hasOnlySubForms
    }

    private fun generateSystemFields() {
        // The project field is built only when the launcher requires it and the runtime config
        // enables projects.
        if (isProjectRequired && rtc.getBoolean("hasProject", false)) {
            val fieldSettings = FieldSettings(
                    23,
                    customText.getText("LABEL_PROJECT", this, R.string.project_label),
                    1
            )

            // The project can be chosen only while creating a new work order on an editable
            // screen.
            if (!isMakeWorkOrder || isReadOnly) {
                fieldSettings.isReadOnly = true
            }

            val systemField = DataFieldsFactory(this).getProjectSystemField(fieldSettings) as? Project

            if (systemField != null) {
                // The remembered project is applied to new work orders, or to existing ones when
                // useRememberLastValue is set, and only if the function is configured to remember
                // it.
                if (isMakeWorkOrder || useRememberLastValue) {
                    rememberLastUsedProject = FunctionDao.rememberLastUsedProject(funcNameId, db, TAG)
                    if (rememberLastUsedProject) {
                        systemField.setLastProjectValue(funcNameId)
                    }
                }
                systemProjectField = systemField

                // Role permissions apply to the project field just as they do to data fields.
                DataFieldRolesUtility.setReadOnlyAndHiddenFromRolePermissions(systemField, dataFieldRolePermissionArrayList, hasWritePermissionForCurrentStatus())
            }

            // Added before generateFields runs, so the project field appears at the top. A null or
            // non-Project result makes the !! throw, and the exception is logged here.
            try {
                formListLayout.addView(systemField!!.view)
            } catch (ex: Exception) {
                LogUtility.e(TAG, "generateSystemFields >> Data field view is not set.", ex)
            }
        }
    }

    private fun generateFields() {
        // Walks the form's field definitions in cursor order, and each row becomes one field view
        // in formListLayout.
        val dataFieldTypes = DataFieldDao.getFormFields(formId, db, TAG) //Get all fields and factory produces
        if (dataFieldTypes!!.moveToFirst()) {
            val myFactory = DataFieldsFactory(this)
            do {
                val fieldSettings = FieldSettings(dataFieldTypes)

                // A read-only screen forces every field's setup to read-only before the field is
                // built.
                if (isReadOnly) {
                    fieldSettings.setDataFieldSetupWithReadOnlyToTrue()
                }

                // Every field gets this screen's index, so its values line up with the
                // FunctionData row. setPreviousData may change it later through
                // setFieldSettingsIndex.
                fieldSettings.index = index

                // Each field's settings carry the same function type value that saveData and the
                // status dialog use.
                fieldSettings.functionType = 3

                //Set day statuses and funcNameId
                val bundle = Bundle()
                // A fresh bundle per field carries the day statuses and funcNameId into its
                // settings.
                bundle.putInt("DayStartStatus", dayStartStatus)
                bundle.putInt("DayEndStatus", dayEndStatus)
                bundle.putInt("funcNameId", funcNameId)
                fieldSettings.bundle = bundle

                val dataFieldTypeId = dataFieldTypes.getInt(dataFieldTypes.getColumnIndexOrThrow("DataFieldTypeId"))
                var field: Field?
                if (dataFieldTypeId == 13) {
                    // Type 13 is built as a SubForm. It gets the guid, funcNameId and the
                    // remembered-value flag, plus this form's object value map.
                    val subformBundle = Bundle()
                    subformBundle.putString("guid", guid)
                    subformBundle.putInt("funcNameId", funcNameId)
                    subformBundle.putBoolean("useRememberLastValue", useRememberLastValue)
                    field = myFactory.getSubFormField(fieldSettings, subformBundle, formId, currentFormObjectValuesForFieldIds)
                    (field as SubForm).isNewWorkOrder = isMakeWorkOrder
                } else {
                    // Every other type goes through the general factory. It receives the parent
                    // form id, the guid, the repeatable flag, both uploaders and the price
                    // service.
                    field = myFactory.getField(fieldSettings, parentFormId, guid, isRepeatable, null, statusUploader, workOrderUploader, priceService)
                }

                //Disable Gps trail and work day start buttons if entry is not saved yet.
                if (isAddNew) {
                    // On a row that is not yet saved, type 10 fields are built as GpsTrail and
                    // disabled, and type 32 fields are built as WorkDayButtons with their start
                    // disabled. resetStateToSavedWorkOrder turns them back on after saving.
                    when (dataFieldTypeId) {
                        10 -> {
                            (field as GpsTrail).disableField()
                        }
                        32 -> {
                            (field as WorkDayButtons).disableStart()
                        }
                    }
                }

                // Register each object DB field of the current form with an empty value.
                if (dataFieldTypeId == 21) {
                    // A later setPreviousData or activity result overwrites this empty value.
                    currentFormObjectValuesForFieldIds[field!!.fieldId] = ""
                }

                // A field whose view is not set, or a null field, is logged here and does not stop
                // the loop.
                try {
                    formListLayout.addView(field!!.view)
                } catch (ex: Exception) {
                    LogUtility.e(TAG, "generateFields >> Data field view is not set.", ex)
                }

                if (field != null) {
                    // Remembered values are loaded for new work orders, or whenever
                    // useRememberLastValue is set. setPreviousData runs later and overwrites them
                    // with stored values.
                    if (isMakeWorkOrder || useRememberLastValue) { //When starting a new wo with system remember on
                        if (field.isRememberLastValue) {
                            field.setLastValue()
                        }
                    }
                    // A null field is not added to the list, so it never takes part in validation
                    // or saving.
                    fieldList.add(field)
                }
            } while (dataFieldTypes.moveToNext())
        }
        dataFieldTypes.close()

        // Conditions are evaluated only after the whole list exists, because one field's condition
        // can depend on another field.
        val condition = Condition()

        condition.renderWithConditionsAndRolesAndLinkedObjectsWithSubForms(fieldList, databaseHelper, funcNameId, formId, guid, parentFormId, parentObjectValuesForFieldIds, isRepeatable)

        // Role permissions are applied last, so they take effect on top of the visibility changes
        // made by the condition pass.
        setRolePermissionsForAllFields()
    }

    private fun createDataFieldPermissionsArrayListForCurrentStatus() {
        val currentStatus = WorkOrderDao.getCurrentStatusForWorkOrder(db, guid!!)
        val permission = FunctionDao.getPermissionForStatus(databaseHelper, funcNameId, currentStatus, TAG)

        // The list is cleared and then replaced by a new one for the current status and form.
        dataFieldRolePermissionArrayList.clear()
        dataFieldRolePermissionArrayList = DataFieldRolesUtility.getDataFieldPermissionsArrayList(databaseHelper, currentStatus, permission, funcNameId, formId)

    }

    /**
     * Lets each field stop its own background work when the activity is destroyed.
     */
    private fun finalizeBackground() {
        for (myField in fieldList) {
            myField.finalizeBackground()
        }
    }

    /**
     * shouldExit true saves and closes. False saves and keeps the screen open. The GPS dialogs
     * call this again with the same flag once the user has answered.
     */
    fun validateAndSave(shouldExit: Boolean) {
        LogUtility.i(TAG, "validateAndSave()")
        //Validate the Title for a starting wo
        if (isMakeWorkOrder && !isSubForm && !isFixedTitle) {
            // A title is required only when creating a new work order on a main form whose title
            // is not fixed.
            if (woTitle.text.toString().isEmpty()) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.title_not_filled_in_dialog_title))
                builder.setMessage(getString(R.string.title_not_filled_in_dialog_description))
                builder.setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                builder.show()
                return
            }
        }

        // This can return false after opening a dialog. The save then happens only if a dialog
        // callback calls validateAndSave again.
        if (isEveryFieldValid(shouldExit)) {
            saveData(shouldExit)
            // After a save-and-retain, a new work order switches to the existing state, and both
            // changed flags are reset so that leaving no longer asks.
            if (!shouldExit) {
                if (isMakeWorkOrder && !isSubForm) {
                    resetStateToSavedWorkOrder()
                }
                userHasChangedTitleDescription = false
                userHasChangeDataFieldData = false
            }
        }
    }

    private fun resetStateToSavedWorkOrder() {
        // Flags are cleared first, because addStatusButton at the end checks isMakeWorkOrder.
        isAddNew = false
        isMakeWorkOrder = false
        if (!isFixedTitle) {
            disableTitleAndDescription()
        }
        setIsMakeNewWorkOrderForSubForms()
        // Permissions are rebuilt here, because makeNewWorkOrder has just given the work order a
        // status.
        updateDataFieldsWithStatus()
        // Re-enables the work day start button and the GPS trail field that generateFields
        // disabled while the row did not exist, following each field's read-only state.
        for (myField in fieldList) {
            if (myField.dfTypeId == Config.DATA_FIELD_WORK_DAY_SHORTCUT) {
                (myField as WorkDayButtons).enableOrDisableStartButtonBasedOnReadOnly()
            } else if (myField.dfTypeId == Config.DATA_FIELD_GPSTRAIL) {
                    (myField as GpsTrail).enableOrDisableFieldBasedOnReadOnly()
            }
        }
        addStatusButton()
    }

    /**
     * Serializes every non-subform field into a JSON array and builds the preview text. It inserts
     * a new FunctionData row or updates the existing one, creates the work order on its first
     * save, queues the upload and disables the save buttons. When shouldExit is set it closes the
     * screen, returning a result if this is a subform.
     */
    private fun saveData(shouldExit: Boolean) {
        LogUtility.i(TAG, "saveData()")
        // Both the save time and the later status use the ISO date-time format from Config.
        val sdf = SimpleDateFormat(Config.DATETIME_FORMAT_ISO)
        val now = Date()
        val previewLines = StringBuilder()
        val dataFieldCollection = JSONArray()
        var jObj: JSONObject

        var tempField: Field

        for (myField in fieldList) {
            tempField = myField
            // Remember values for data fields with IsRememberLastValue=true
            if (tempField.isRememberLastValue) {
                // Remembered values are stored for every field that asks for it, before any
                // database write.
                tempField.addToRememberValue()
            }
            jObj = JSONObject()
            // Subform fields contribute nothing to Data or Preview.
            if (tempField.dfTypeId != Config.DATA_FIELD_SUBFORM) {
                try {
                    jObj.put("DataFieldId", tempField.fieldId)
                    jObj.put("DataFieldTypeId", tempField.dfTypeId)
                    jObj.put("Value", tempField.valueForField)
                    dataFieldCollection.put(jObj)

                    // Each previewable field adds its preview text followed by the platform line
                    // separator, in field order.
                    if (tempField.isPreviewable) {
                        previewLines.append(tempField.preview)
                        previewLines.append(System.getProperty("line.separator"))
                    }
                } catch (ex: JSONException) {
                    LogUtility.e(TAG, ex)
                }
            }
        }

        if (systemProjectField != null) {
            if (rememberLastUsedProject) {
                systemProjectField!!.addToRememberProjectValue(funcNameId)
            }
        }

        // Example Data value for one dropdown field:
        // [{"DataFieldId":5,"DataFieldTypeId":7,"Value":"A"}].
        val vals = ContentValues()
        vals.put("Data", dataFieldCollection.toString())
        vals.put("SaveTime", sdf.format(now))
        // Uploaded and Priority are written as 0 on both insert and update, so an edited row is
        // marked as not uploaded again.
        vals.put("Uploaded", 0)
        vals.put("Priority", 0)

        vals.put("Preview", previewLines.toString())

        // A copy always inserts a new row, leaving the source row unchanged.
        if (isAddNew || isCopyPrevious) {
            //New record added or copy previous, insert new record into db
            LogUtility.i(TAG, "New record added, isCopyPrevious: $isCopyPrevious")
            // The copy gets the current milliseconds as its index, so it does not collide with the
            // source row's key.
            if (isCopyPrevious) {
                index = System.currentTimeMillis() //Refresh time for new copy entry
            }
            vals.put("Guid", guid)
            vals.put("FunctionTypeId", funcNameId)
            vals.put("Formid", formId)
            vals.put("FunctionType", 3)
            vals.put("CurrentStatus", 0)
            vals.put("IndexNo", index)
            // The insert's row id is not checked.
            db.insert("FunctionData", null, vals)
            //Send new wo to server, after it has been added locally
            if (isMakeWorkOrder && !isMakeWorkOrderSubForm) { //Save and retain on wo (top), or normal save
                // Only a new top-level work order creates the work order record and its first
                // status, and this happens only after its FunctionData row exists.
                makeNewWorkOrder()
            }
            // The project id is written only on insert, so a project change made later on an
            // existing row is not stored here.
            updateWorkOrderProject()
            isAddNew = false
            isCopyPrevious = false
        } else {
            // Matches on guid, form id and index together. The affected count is only logged, and
            // 0 means no row matched.
            val result = db.update("FunctionData",
                                   vals,
                                   "Guid = ? AND Formid = ? AND IndexNo = ?",
                                   arrayOf(guid, formId.toString(), index.toString()))
            LogUtility.i(TAG, "record update: $result")
        }

        // The trip starts on every save while the flag is set, not only the first one.
        if (startTheTrip) {
            workDayTracking.startTrip()
        }

        //Transfer the work order to the remote unless this is a subform of a work order that is still being made
        if (!isSubForm || !isMakeWorkOrder) {
            // Upload is skipped only for a subform of a work order that is still being created.
            // The scope is not tied to the lifecycle, so the send still runs after finish.
            CoroutineScope(Job() + Dispatchers.IO).launch {
                workOrderUploader.actor.send(UploadWorkOrder(this@WorkOrderActivity, guid!!, shouldExit))
            }
        }

        // The buttons stay disabled until a field reports changed data again.
        disableSaveButtons()

        //Save has been done, return and add the subform name to the main form
        if (shouldExit) {
            if (isSubForm) {
                // A subform returns RESULT_OK with type 13. The parent's onActivityResult treats
                // this as a saved subform and refreshes its attachments.
                val intent = Intent()
                val spinnerBundle = Bundle()
                spinnerBundle.putInt("type", 13)
                intent.putExtras(spinnerBundle)
                setResult(RESULT_OK, intent)
            }

            finish()
        }
    }

    /**
     * The project field's value is parsed as an Int. A missing field or value stores 0, and a
     * non-numeric value throws NumberFormatException.
     */
    private fun updateWorkOrderProject() {
        val value = systemProjectField?.valueForField?.toInt() ?: 0
        WorkOrderDao.updateProjectIdForWorkOrder(guid, value, db)
    }

    private fun makeNewWorkOrder() {
        // Local copies shadow the property of the same name. this.workOrderTitle below refers to
        // the function name.
        var workOrderTitle = woTitle.text.toString()
        var workOrderDesc = woDescription.text.toString()
        if (isFixedTitle) { // For fixed title work orders, fall back to the function name and the current time
            if (workOrderTitle.isEmpty()) {
                workOrderTitle = this.workOrderTitle ?: ""
            }
            if (workOrderDesc.isEmpty()) {
                // Example: an empty description on a fixed-title work order becomes the current
                // time formatted with seconds.
                val current = Calendar.getInstance().time
                val sdf = SimpleDateFormat(Config.DATETIME_FORMAT_WITH_SEC)
                workOrderDesc = sdf.format(current)
            }
        }

        // Creates the work order record first, and then records its first status as ACCEPTED
        // through StatusUtility with the status uploader.
        WorkOrderDao.createNewWorkOrder(db,guid,workOrderTitle,workOrderDesc,funcNameId)
        StatusUtility.setStatus(
            this,
            guid,
            Config.Status.ACCEPTED.id,
            null,
            3,
            true,
            false,
            statusUploader,
            TAG
        )
    }

    /**
     * Returns the stored row for this form, or null. A SQLiteException is logged and treated as no
     * previous data.
     */
    private fun getPreviousData(guid: String?, formId: Int, index: Long): Cursor? {
        var cursor: Cursor? = null
        try {
            // Repeatable forms can have several rows with the same guid and form, so the index
            // picks one row. Other forms are matched by guid and form alone.
            if (isRepeatable) {
                cursor = FunctionDao.getPreviousDataForFormIdAndIndex(db, TAG, guid, formId, index)
                LogUtility.i(TAG, "getPreviousData >> isAddNew: $isAddNew, isRepeatable: $isRepeatable, UUID: $guid, formId: $formId, index: $index")
            } else {
                LogUtility.i(TAG, "getPreviousData >> isAddNew: $isAddNew, isRepeatable: $isRepeatable, UUID: $guid, formId: $formId")
                cursor = FunctionDao.getPreviousDataForFormId(db, TAG, guid, formId)
            }
        } catch (ex: SQLiteException) {
            LogUtility.e(TAG, ex)
        }
        return cursor
    }

    //Validation methods
    fun isEveryFieldValid(shouldExit: Boolean = true): Boolean {
        // Runs validate on every field so that isValid is current. The non-GPS check runs first,
        // and because of the && the GPS prompts appear only when all other fields are valid.
        for (field in fieldList) {
            field.validate()
        }

        return isEveryNonGpsFieldValid() && isEveryGpsFieldValid(shouldExit)
    }

    private fun isEveryNonGpsFieldValid(): Boolean {
        // Collects the titles of invalid non-GPS fields. It shadows the property, so the loop
        // reads this.fieldList explicitly.
        val fieldList: ArrayList<String> = ArrayList()
        for (field in this.fieldList) {
            // if it is not valid and it is not a Gps type,
            // its title shall be added to the string list
            if (!field.isValid && field.dfTypeId != Config.DATA_FIELD_GPS && field.dfTypeId != Config.DATA_FIELD_MGPS) {
                // A field without a title adds an empty line, so the dialog can list blank
                // entries.
                fieldList.add(field.fieldSettings.title ?: "")
            }
        }

        //if there is an error in the field name list
        if (fieldList.isNotEmpty()) {
            //show dialog with the required fields that are missing
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.please_fill_all_required_fields)
            // Example: invalid fields titled Date and Name give the required-fields message
            // followed by the lines Date and Name.
            builder.setMessage(getString(R.string.required_fields_missing) + "\n" + fieldList.joinToString("\n"))
            builder.setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            builder.show()
            return false
        }
        //if no error is detected to occur
        return true
    }

    /**
     * Stops at the first invalid editable GPS field, shows a prompt and returns false. Invalid
     * read-only GPS fields do not block saving. Every answer except a failed fill leads to another
     * call of validateAndSave with the same shouldExit.
     */
    private fun isEveryGpsFieldValid(shouldExit: Boolean): Boolean {
        for (field in fieldList) {
            if (!field.isValid && (field.dfTypeId == Config.DATA_FIELD_GPS || field.dfTypeId == Config.DATA_FIELD_MGPS)) {
                if (!field.isReadOnly) { //if this is not a read only gps
                    val alertBuilder = AlertDialog.Builder(this)
                    alertBuilder.setTitle(R.string.gps_location)
                    alertBuilder.setMessage(R.string.no_gps_fix_for_the_current_location)
                    // Yes tries the last known location. If that works, validation and saving run
                    // again straight away.
                    alertBuilder.setPositiveButton(R.string.yes) { dialog, _ ->
                        if ((field as Gps).setLastKnownLocation()) {
                            validateAndSave(shouldExit)
                            dialog.dismiss()
                        } else { //auto fill was not successful
                            val alertBuilder = AlertDialog.Builder(this)
                            alertBuilder.setTitle(R.string.gps_location)
                            alertBuilder.setMessage(R.string.location_data_not_found)
                            // When no location is available, OK marks the field to skip GPS and
                            // runs validation again. Here isValid is not set directly, unlike in
                            // the No branch.
                            alertBuilder.setNegativeButton(R.string.ok) { dialog, _ ->
                                field.isSkipGps = true //skip validation and don't set it to 0,0 if it hasn't been filled in
                                validateAndSave(shouldExit)
                                dialog.dismiss()
                            }
                            alertBuilder.show()
                        }
                    }
                    // No accepts the empty location. The field is marked valid and skipped before
                    // validation runs again.
                    alertBuilder.setNegativeButton(R.string.no) { dialog, _ ->
                        field.isValid = true //set to valid
                        (field as Gps).isSkipGps = true //skip validation and don't set it to 0,0 if it hasn't been filled in
                        validateAndSave(shouldExit)
                        dialog.dismiss()
                    }
                    alertBuilder.show()
                    // Only one GPS prompt is shown per attempt, and any further invalid GPS fields
                    // are checked on the re-run.
                    return false
                }
            }
        }
        return true
    }

    /**
     * Linear search by id that returns the first match, or null when nothing matches.
     */
    private fun getField(id: Int): Field? {
        var field: Field?
        for (myField in fieldList) {
            field = myField
            // Ids above 2000000000 are also compared with a DoubleDropDown's fakeDropDownId. This
            // check comes before the plain id check for the same field.
            if (id > 2000000000 && field.dfTypeId == Config.DATA_FIELD_DOUBLE_DROPDOWN && (field as DoubleDropDown).fakeDropDownId == id) {
                return field
            }
            if (field.fieldId == id) {
                return field
            }
        }
        return null
    }

    /**
     * Used after a status change. The permission list must be rebuilt before it is applied to the
     * fields.
     */
    private fun updateDataFieldsWithStatus() {
        createDataFieldPermissionsArrayListForCurrentStatus()
        setRolePermissionsForAllFields()
    }

    private fun setRolePermissionsForAllFields() {
        // Write permission is read once and used for every field in the loop.
        val userHasWritePermission = hasWritePermissionForCurrentStatus()

        for (myField in fieldList) {
            DataFieldRolesUtility.setReadOnlyAndHiddenFromRolePermissions(myField, dataFieldRolePermissionArrayList, userHasWritePermission)
        }
    }

    // Handles results returned to the data fields, e.g. the file name from the Signature activity
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are handled. The extras carry the target field id in dfId and the
        // kind of result in type, and each type reads its value under a different key.
        if (resultCode == RESULT_OK) {
            val args = data!!.extras
            val dfId = args!!.getInt("dfId")
            val eventType = args.getInt("type")
            val field: Field
            when (eventType) {
                // Type 35 results are applied only for the attachment request code. The value
                // replaces the field's value and marks the data as changed.
                35 -> {
                    val attachmentField = getField(dfId) as Attachment?
                    when (requestCode) {
                        Attachment.ATTACHMENT_FIELD_REQUEST_CODE -> {
                            val attachment = args.getString("value")!!
                            attachmentField!!.setValueForField(attachment)
                            attachmentField.setUserChangedData(true)
                        }
                    }
                }
                // Type 33 hands the selected values to the NvdbObject field. The string is empty
                // when the extra is missing.
                33 -> {
                    field = getField(dfId) as NvdbObject
                    val selectedValues = args.getString("value", "")
                    field.changeValue(selectedValues)
                }
                // Types 27 and 36 both pass the saved file name to the signature field, which
                // loads the image from it.
                27 -> {
                    field = getField(dfId) as Signature
                    field.setImageWithName(args.getString("filename"))
                }
                36 -> {
                    field = getField(dfId) as SignatureV2
                    // Name of the saved png file, will be used to draw the signature as a bitmap
                    field.setImageWithName(args.getString("filename"))
                }
                21 -> {
                    val sValue = args.getString("select", "")
                    // The selection is stored in the shared object value map before the field
                    // applies it, so its linked objects read the new value.
                    currentFormObjectValuesForFieldIds[dfId] = sValue
                    field = getField(dfId) as ObjectDb
                    field.checkForLinkedObjectsAndSetValueForField(sValue)
                }
                // Type 13 only refreshes attachments, and only for the subform-saved request code.
                13 -> if (requestCode == SUB_FORM_SAVED_REQUEST_CODE) {
                    fetchAttachments()
                }
                6 -> {
                    val photoField = getField(dfId) as Photo?
                    when (requestCode) {
                        // The camera result adds one more file name to the photo field. The
                        // gallery result replaces the field's value and marks the data as changed.
                        Photo.PHOTO_FIELD_REQUEST_CODE -> {
                            val photoName = args.getString("photoFileName")!!
                            photoField!!.addPhotoFileName(photoName)
                        }
                        Photo.PHOTO_FIELD_REQUEST_CODE_GALLERY -> {
                            val photoName = args.getString("value")!!
                            photoField!!.setValueForField(photoName)
                            photoField.setUserChangedData(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Type 7 sets a DropDown's value. Type 11 passes the id it received to
     * DoubleDropDown.setValue, and getField resolves that id even when it is the fake id. Other
     * types are ignored, and the display text is not used.
     */
    override fun onDropdownListItemSelected(selected: String, text: String, dataFieldId: Int, type: Int) {
        val field: Field
        when (type) {
            7 -> {
                field = getField(dataFieldId) as DropDown
                field.setValueForField(selected)
            }
            11 -> {
                LogUtility.i(TAG, "DATA_FIELD_DOUBLE_DROPDOWN data field id: $dataFieldId Item :$selected")
                field = getField(dataFieldId) as DoubleDropDown
                field.setValue(dataFieldId, selected)
            }
        }
    }

    override fun onDateTimeSelected(value: String?, dataFieldId: Int, type: Int, selectionType: Int) {
        // A null value shows a toast and leaves every field unchanged.
        if (value == null) {
            //this should not happen
            Toast.makeText(this, "Could not encode date", Toast.LENGTH_LONG).show()
            return
        }

        val field: Field
        when (type) {
            17 -> {
                field = getField(dataFieldId) as DateTimeRange
                // For ranges and trips, selectionType 1 sets the start and 2 sets the end. Other
                // values are ignored.
                when (selectionType) {
                    1 -> field.setFromValue(value)
                    2 -> field.setToValue(value)
                }
            }
            30 -> {
                field = getField(dataFieldId) as Trip
                when (selectionType) {
                    1 -> field.setFromValue(value)
                    2 -> field.setToValue(value)
                }
            }
            4 -> {
                field = getField(dataFieldId) as DateTime
                field.setValueForField(value)
            }
            26 -> {
                field = getField(dataFieldId) as TimeLog
                // The TimeLog field receives selectionType itself instead of a from/to choice.
                field.setValue(value, selectionType)
            }
        }
    }

    /**
     * Only the selected value is applied, and only when a project field exists. Text and type are
     * ignored.
     */
    override fun onProjectSelected(selected: String, text: String, type: Int) {
        if (systemProjectField != null) {
            systemProjectField!!.valueForField = selected
        }
    }

    /**
     * Checkbox and radio button selections replace the whole value of the field with that id.
     */
    override fun onCheckboxSelected(selected: String, dataFieldId: Int) {
        val df = getField(dataFieldId) as CheckBoxList
        df.setValueForField(selected)
    }

    override fun onRadioButtonSelected(selected: String, dataFieldId: Int) {
        val df = getField(dataFieldId) as RadioButtonList
        df.setValueForField(selected)
    }

    /**
     * A status change rebuilds permissions and then saves and closes. Validation still has to
     * pass, and the GPS prompts can interrupt it.
     */
    override fun onStatusUpdated() {
        updateDataFieldsWithStatus()
        validateAndSave(true)
    }

    /**
     * The map marker value is written straight to the Gps field with that id.
     */
    override fun onMarkerUpdate(value: String, dataFieldId: Int, type: Int) {
        val field = getField(dataFieldId) as Gps
        field.valueForField = value
    }

    /**
     * Inner class so that it can reach fieldList. It reacts to road database download status
     * broadcasts while the activity is resumed.
     */
    inner class NvdbDownloadStatusChangedReceiver : BroadcastReceiver() {

        /**
         * The database file's existence and the persisted download status are read at the moment
         * of receipt and are only logged. Every Gps field is then refreshed regardless of their
         * values.
         */
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                RoadDbDownloaderService.ACTION_NVDB_DOWNLOAD_STATUS_CHANGED -> {
                    //Check if DB exists
                    val file = File(SqliteRoadDatabase.getDbFileName(context))
                    //Get road db download status, didn't get it from intent... because we want to get current status, not status at the time when broadcast was sent
                    val roadMapDbV2Ready = RunTimeConfig(
                        context,
                        RunTimeConfig.CONFIG_TYPE_PERSIST
                    ).getInt(
                        "roadMapDbV2Ready", 0
                    )
                    LogUtility.i(
                        TAG,
                        "Received method called for NvdbDownloadStatusChangedReceiver, will check if gps fields exists. DB exists?: ${file.exists()}, road db download status: $roadMapDbV2Ready"
                    )
                    for (field in fieldList) {
                        (field as? Gps)?.refreshRoadLocation() // Only works for gps fields, for all other fields "as? Gps" will result in null and refreshRoadLocation will not be used
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "WorkOrderActivity"
        /**
         * Request code checked in the type 13 branch of onActivityResult to refresh attachments
         * after a subform is saved.
         */
        const val SUB_FORM_SAVED_REQUEST_CODE = 102
    }
}

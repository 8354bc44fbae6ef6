/*
 * Builds and runs a data-entry form for one registration. onCreate reads the launch extras,
 * settles on a guid, loads the form's field rows from the local SQLite database and turns each row
 * into a Field view through DataFieldsFactory, then fills in values from user defaults or from an
 * earlier saved FunctionData row. All fields live in fieldList, which every later step shares:
 * instance-state saving, the dialog and activity-result callbacks that route a chosen value to a
 * field by id, validation, saving, and the road-database broadcast receiver. Saving validates
 * every field, then inserts or updates one FunctionData row, queues its guid for upload, and
 * either finishes or resets the form under a new guid. Start-stop and inspection registrations
 * keep their running guid in RunTimeConfig flags so that a later launch reopens the same record.
 */
package no.qualebex.collectorpro.ui.registration

import androidx.appcompat.app.AppCompatActivity
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import dagger.hilt.android.AndroidEntryPoint

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import no.qualebex.collectorpro.Config
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.datasync.objectdb.ObjectDatabaseUpdateHandler
import no.qualebex.collectorpro.domain.dataupload.uploaders.RegistrationUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.UploadRegistration
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.CompanyUserDefaultFieldDataDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.objectdb.ObjectDatabase
import no.qualebex.collectorpro.domain.model.roaddb.SqliteRoadDatabase
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.retrofit.price.PriceService
import no.qualebex.collectorpro.domain.utilities.CustomText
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
import no.qualebex.collectorpro.ui.datafields.fields.TimeLog
import no.qualebex.collectorpro.ui.datafields.systemfields.Project
import no.qualebex.collectorpro.ui.dialogs.ChecklistItemSelectorDialogFragment
import no.qualebex.collectorpro.ui.dialogs.DateTimeSelectorDialogFragment
import no.qualebex.collectorpro.ui.dialogs.DropdownListItemSelectorDialogFragment
import no.qualebex.collectorpro.ui.dialogs.MapDialogFragment
import no.qualebex.collectorpro.ui.dialogs.ProjectSelectorDialogFragment
import no.qualebex.collectorpro.ui.dialogs.RadioButtonListItemSelectorDialogFragment
import no.qualebex.collectorpro.ui.dialogs.RegistrationHistoryDialogFragment

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import no.qualebex.collectorpro.domain.datasync.nvdb.RoadDbDownloaderService

@AndroidEntryPoint(AppCompatActivity::class)
open class RegistrationActivity : Hilt_RegistrationActivity(),
    DropdownListItemSelectorDialogFragment.OnDropdownListItemSelectorListener,
    DateTimeSelectorDialogFragment.OnDateTimeSelectorListener,
    ProjectSelectorDialogFragment.OnProjectSelectorListener,
    ChecklistItemSelectorDialogFragment.OnChecklistItemSelectorListener,
    RadioButtonListItemSelectorDialogFragment.OnRadioButtonListItemSelectorListener,
    MapDialogFragment.OnMarkerUpdateListener{

    /**
     * funcType --> registration type, '0' being the NEW registration type, '1' being the EXISTING registration type, and '5' being the START-STOP registration type.
     */
    private var funcType = 0

    /**
     * Taken from the "funcNameId" extra, or from the running inspection's flags. saveData stores
     * it as FunctionTypeId, and the project field uses it as the key for remembering the last used
     * project.
     */
    private var regTypeId = 0

    /**
     * Decides whether saveData inserts a new FunctionData row (true) or updates the existing one
     * with the same Guid and Formid (false). It starts from the "isAddNew" extra and is forced to
     * false once setPreviousData finds a saved row.
     */
    private var isAddNew = true

    /**
     * Selects which field rows DataFieldDao loads. It is also part of the FunctionData key used
     * when updating. For a running inspection it is replaced by the stored form id.
     */
    protected var formId = 0

    /**
     * title of registration
     */
    protected var title: String? = null

    /**
     * Guid of the FunctionData row being edited. It is fixed in onCreate, can be replaced by a
     * running start-stop or inspection guid, and is regenerated after a "submit and retain" save.
     */
    protected var registrationId:String? = null
    /**
     * The launch extras. onCreate writes the final guid back into it, and the whole bundle is
     * handed to the registration history dialog.
     */
    private lateinit var bundle: Bundle
        /**
         * Shared writable database from DatabaseHelper. It is used for the field definitions,
         * defaults, previous data, conditions and the FunctionData insert or update.
         */
        protected lateinit var db: SQLiteDatabase

    /**
     * When true, and the runtime flag "hasProject" is also set, generateSystemFields puts a
     * project selector above the data fields.
     */
    private var isProjectRequired = false
        /**
         * Runtime-scoped flag store. It holds the running inspection values and the start-stop
         * keys "StartStopFunctionStarted" and "StartStopFunctionGuid", which persist across
         * launches of this activity.
         */
        private lateinit var rtc: RunTimeConfig

    /**
     * Set to true when the app user picks the "submit and retain" registration option.
     */
    private var isRetainRegistration = false


    /**
     * Supplies the user id that generateUUID puts in front of each new guid.
     */
    private lateinit var auth:Auth
    /**
     * Time in milliseconds at onCreate. Every field gets it as FieldSettings.index, and a newly
     * inserted FunctionData row stores it as IndexNo.
     */
    private var indexToBeSaved: Long = 0

    /**
     * Taken from the "editHistory" extra. When set, the start-stop resume logic and the history
     * button are skipped, and saving never touches the start-stop flags.
     */
    private var isEditHistory = false


    /**
     * Non-null only when generateSystemFields created a project field. It is kept apart from
     * fieldList, so the field loops must handle it separately (reset, cancel check, saved Project
     * column).
     */
    private var systemProjectField: Project? = null

    /**
     * registration fields created from database becomes available here
     */
    private val fieldList = ArrayList<Field>()

    /**
     * Read from FunctionDao for regTypeId. When true, the project field is pre-filled with the
     * last value, and saveData stores the chosen value again.
     */
    private var rememberLastUsedProject = false

    /**
     * Will be used to register an OPTIONAL broadcast receiver, which will be set or reset when the app comes back or goes from, the registration activity.
     */
    private var nvdbDownloadStatusChangedReceiver: NvdbDownloadStatusChangedReceiver? = null

    /**
     * Helper object (class) for processing some custom texts (strings) into registration being renderd.
     */
    private lateinit var customText: CustomText


    /**
     * Will be injected by Hilt
     * Uploads saved registrations.
     */
    @Inject
    lateinit var registrationUploader: RegistrationUploader

    /**
     * Services used to handle WorkOrder
     */
    @Inject
    lateinit var workOrderUploader: WorkOrderUploader

    /**
     * Passed, together with workOrderUploader and priceService, to every field that
     * DataFieldsFactory creates.
     */
    @Inject
    lateinit var statusUploader: StatusUploader

    /**
     * Keeps the object database up to date.
     */
    @Inject
    lateinit var objectDatabaseUpdateHandler: ObjectDatabaseUpdateHandler

    /**
     *Service to fetch priceData
     */
    @Inject
    lateinit var priceService: PriceService


    /**
     * Vertical container that receives, in order, the optional project field, one view per data
     * field, and the submit button row.
     */
    protected lateinit var formListLayout: LinearLayout

    /**
     * Setup has to run in this order. Auth and rtc are needed by generateUUID and the type
     * branches, db by the DAO calls, and the guid must be known before fields are created, because
     * each field gets registrationId from the factory.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.registration_activity)
        auth = Auth(this)

        // The non-null assertion means the activity must always be started with extras. Without
        // them this throws before any view is built.
        bundle = intent.extras!!

        // Log every key in the bundle
        for (key in bundle.keySet()) {
            LogUtility.i(TAG, "Bundle key: $key = \"" + bundle[key] + '"')
        }
        formId = bundle.getInt("formId")
        funcType = bundle.getInt("funcType")
        regTypeId = bundle.getInt("funcNameId")
        title = bundle.getString("functionName")
        isProjectRequired = bundle.getBoolean("IsProjectRequired", false)
                isAddNew = bundle.getBoolean("isAddNew", true)
            isEditHistory = bundle.getBoolean("editHistory",false)

        // --------------------------------------------------------------------
        // Used to save flags while functionality is running.
        rtc = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        db = DatabaseHelper.getInstance(this).myWritableDatabase
        customText = CustomText(this)
        // Guid precedence: a saved instance state wins over the "guid" extra, and if both are null
        // a new one is generated. For example, a rotation keeps the guid that was in use before.
        registrationId = bundle.getString("guid")

        // If a saved state is available, read the guid from it
        if (savedInstanceState != null) {
            registrationId = savedInstanceState.getString("registrationId")
        }
        //Generate guid from userid + current timestamp in milliseconds if
        // bundle or savedInstanceState provided no guid
        if(registrationId == null) {
            registrationId= generateUUID()
        }
        // Written back so that the history dialog, which receives the whole bundle, sees the guid
        // actually in use.
        bundle.putString("guid",registrationId)

        var regHisBtn : Button

        regHisBtn = findViewById(R.id.btn_reg_history)


        // Captured once, so every field and a possible insert share the same index, even across
        // several retained submissions.
        indexToBeSaved = System.currentTimeMillis()
        formListLayout = findViewById(R.id.formListLayout)

        // Each branch builds the same field views but chooses differently where the values and
        // guid come from. Any exception is only logged, which can leave the form partly built
        // without telling the user.
        try {
            var cursorRegType: Cursor? = null
            when (funcType) {

                // A new registration starts from the user's default values for the form and never
                // loads a saved row, so isAddNew keeps its extra value.
                Config.FUNC_TYPE_REG -> {
                    cursorRegType = DataFieldDao.getFormFields(formId, db, TAG)
                    showRegTypeFields(cursorRegType)
                    setDefaultData(formId)
                }
                Config.FUNC_TYPE_INSPECTION -> {
                    /**
                     * Using runtime config flags to load inspection if running
                     */
                    if (rtc.getBoolean("isInspectionRunning", false)) { // In case the user opened registration for an ongoing Inspection
                        // An ongoing inspection overrides the guid, form id, type id and title
                        // from the extras with the values stored in rtc. The fields and previous
                        // data therefore come from that inspection's form.
                        this.registrationId = rtc.getString("RunningInspectionGuid", "")
                        formId=rtc.getInt("RunningInspectionFormId", 0)
                        regTypeId = rtc.getInt("RunningInspectionFunctionId", 0)
                        this.title = rtc.getString("RunningInspectionTitle", "")
                    }

                    cursorRegType = DataFieldDao.getFormFields(formId, db, TAG)
                    showRegTypeFields(cursorRegType)
                    // Previous data is loaded after the fields exist, because it writes into
                    // fieldList. It also flips isAddNew to false when a row is found, so a later
                    // save becomes an update.
                    setPreviousData(registrationId, formId)
                    setPreviousSystemData(registrationId)
                }
                Config.FUNC_TYPE_DYNAMIC_FUNCTION -> {
                    // When not editing history, continue an already started
                    // start-stop registration if there is one.
                    if (!isEditHistory){
                        // The start-stop flag is global, not per form. The stored guid is used
                        // whenever the flag is set, and previous data is then looked up under that
                        // guid with the current formId.
                        if (isFunctionStartedRuntimeConfig()) {
                            // Uses the guid of started function
                            registrationId = getStartedFunctionGuidRuntimeConfig()
                            cursorRegType = DataFieldDao.getFormFields(formId, db, TAG)
                            showRegTypeFields(cursorRegType)
                            setPreviousData(registrationId, formId)
                            setPreviousSystemData(registrationId)

                        } else {
                            cursorRegType = DataFieldDao.getFormFields(formId, db, TAG)
                            showRegTypeFields(cursorRegType)
                        }
                        // The history button is shown only for this branch, so it never appears
                        // when already editing history.
                        regHisBtn.visibility = View.VISIBLE
                        regHisBtn.setOnClickListener(View.OnClickListener {
                            val dialogFragment = RegistrationHistoryDialogFragment()
                            val args = Bundle()
                            args.putBundle("ARGUMENT_EXTRAS_BUNDLE", bundle)
                            dialogFragment.arguments = args
                            dialogFragment.show(supportFragmentManager, "Registration History Dialog Fragment")
                        })
                    }
                    else{
                        // Editing history reuses the guid from the extras or saved state and
                        // reloads that row's data and project.
                        cursorRegType = DataFieldDao.getFormFields(formId, db, TAG)
                        showRegTypeFields(cursorRegType)
                        setPreviousData(registrationId, formId)
                        setPreviousSystemData(registrationId)
                    }
                }
            }
            // The cursor is only needed while showRegTypeFields iterates it. It is closed here,
            // except when an exception skips this line.
            cursorRegType?.close()
        } catch (e: Exception) {
            LogUtility.e(TAG, e)
        }

        // The heading keeps its layout text when no title was given. The local val shadows the
        // title property, hence the explicit this.title.
        if(title!= null && !TextUtils.isEmpty(title)) {
            val title = findViewById<TextView>(R.id.reg_activity_heading)
            title.text = this.title
        }
        // If a field of one of these types is among the fields,
        // update the object database now
        for (f in fieldList) {
            if (f.dfTypeId == Config.DATA_FIELD_OBJECT_DB || f.dfTypeId == Config.DATA_FIELD_BILLABLE_OBJECT) {
                if (ObjectDatabase.isOdbExist(this)) {
                    objectDatabaseUpdateHandler.updateObjectDatabase()
                }
                break
            }
        }
    } // end onCreate()
    /**
     * Back is routed through confirmCancel, so unsaved user input is not dropped without a prompt.
     */
    override fun onBackPressed() {
        confirmCancel()
    }

    /**
     * Lets each field stop its background work. After a save, saveData has already called this
     * before finish, so it then runs twice per field.
     */
    override fun onDestroy() {
        finalizeBackground()
        super.onDestroy()
    }

    /**
     * Each field's value is stored under its numeric fieldId as a string. For example, field 512
     * with value "abc" is saved as "512" -> "abc", which cannot collide with the "registrationId"
     * key.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("registrationId", registrationId)
        for (field in fieldList) {
            outState.putString(field.fieldId.toString(), field.valueForField)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * This runs after onCreate has rebuilt fieldList with defaults or previous data, so the
     * restored values replace those. Fields with no stored entry keep their freshly loaded value
     * and only log an error.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        for (field in fieldList) {
            val storedValueForField = savedInstanceState.getString(field.fieldId.toString())
            if (storedValueForField != null) {
                field.valueForField = storedValueForField
            } else {
                LogUtility.e(
                    TAG,
                    "onRestoreInstanceState >> stored value was null for field with class: " + field.javaClass.toString()
                )
            }
        }
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * The receiver is created and registered on every resume and unregistered in onPause.
     * Road-location refreshes therefore only reach the GPS fields while the form is in the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        nvdbDownloadStatusChangedReceiver = NvdbDownloadStatusChangedReceiver()
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.registerReceiver(nvdbDownloadStatusChangedReceiver!!,
            IntentFilter(RoadDbDownloaderService.ACTION_NVDB_DOWNLOAD_STATUS_CHANGED)
                    .apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /**
     * The null check and reset keep unregisterReceiver from being called on a receiver that was
     * never registered or was already removed.
     */
    override fun onPause() {
        super.onPause()
        if (nvdbDownloadStatusChangedReceiver != null) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(this)
            localBroadcastManager.unregisterReceiver(nvdbDownloadStatusChangedReceiver!!)
            nvdbDownloadStatusChangedReceiver = null
        }
    }

    /**
     * Builds the guid as user id, a dash, then the current milliseconds. For example, user 42 at
     * 1234567890123 ms gives "42-1234567890123". Two calls in the same millisecond by the same
     * user would give the same value.
     */
    private fun generateUUID(): String? {
        val timestampInMs = System.currentTimeMillis()
        return auth.userId.toString() + "-" + timestampInMs
    }

    /**
     * Marks a start-stop registration as running under the current guid. The next launch of a
     * dynamic function outside history editing reopens this guid.
     */
    private fun startFunction() {
        rtc.setBoolean("StartStopFunctionStarted", true)
        rtc.setString("StartStopFunctionGuid", registrationId)
    }

    /**
     * Clears the running start-stop state, so the next dynamic-function launch starts a fresh
     * guid.
     */
    private fun endFunction() {
        rtc.setBoolean("StartStopFunctionStarted", false)
        rtc.setString("StartStopFunctionGuid", "")
    }

    /**
     * Checks if the runtime config flag for a started start-stop registration is set.
     *
     * @return true if a start-stop registration has been started.
     */
    private fun isFunctionStartedRuntimeConfig(): Boolean {
        return rtc.getBoolean("StartStopFunctionStarted", false)
    }

    /**
     * Gets the GUID of registration
     *
     * @return Returns the guid for the active start-stop registration as a String object.
     */
    private fun getStartedFunctionGuidRuntimeConfig(): String {
        return rtc.getString("StartStopFunctionGuid", "")
    }

    /**
     * The views are added in a fixed order: the project system field first, then the data fields
     * in cursor order, then the buttons. Subclasses that override this must still fill fieldList
     * for saving and validation to work.
     */
    protected open fun showRegTypeFields(formFields: Cursor?) {
        generateSystemFields( )
        generateFields(formFields)
        formListLayout.addView(
            createSubmitButtonsView(
            )
        )

    }

    /**
     * Both buttons share one LayoutParams object with weight 1. When two are added they split the
     * row width equally, each with the same small_spacing margin on all sides.
     */
    private fun createSubmitButtonsView(): LinearLayout? {
        val submitBtnLayoutParam =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f
            )
        val largSpacing = resources.getDimension(R.dimen.small_spacing).toInt()
        submitBtnLayoutParam.setMargins(largSpacing, largSpacing, largSpacing, largSpacing)
        val submitButtonsView = LinearLayout(this)
        submitButtonsView.orientation = LinearLayout.HORIZONTAL

        submitButtonsView.layoutParams = submitBtnLayoutParam
        val submitButtonLeft = Button(this)
        submitButtonLeft.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.form_button_text_size)
        )
        submitButtonLeft.setTextColor(ContextCompat.getColor(this, R.color.button_text_color))
        submitButtonLeft.isAllCaps = true
        submitButtonLeft.layoutParams = submitBtnLayoutParam
        val submitButton = Button(this)
        submitButton.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.form_button_text_size)
        )
        submitButton.setTextColor(ContextCompat.getColor(this, R.color.button_text_color))
        submitButton.isAllCaps = true
        submitButton.layoutParams = submitBtnLayoutParam
        // The button set depends on the registration type. Start-stop shows one OK button. A plain
        // registration shows "submit and retain" (added first, so on the left) and "submit". Any
        // other type, such as an inspection, shows one submit button that saves with funcType.
        when (funcType) {
            Config.FUNC_TYPE_DYNAMIC_FUNCTION -> {
                submitButtonLeft.setText(R.string.ok)
                submitButtonLeft.setBackgroundResource(R.drawable.button_submit_yellow)

                submitButtonLeft.isAllCaps = true
                submitButtonLeft.setOnClickListener(View.OnClickListener {
                    // isRetainRegistration must be set before validateAndSave. saveData reads it
                    // at the end to decide between resetting the form and finishing.
                    isRetainRegistration = false
                    validateAndSave(Config.FUNC_TYPE_DYNAMIC_FUNCTION)
                })
                submitButtonsView.addView(submitButtonLeft)
            }
            Config.FUNC_TYPE_REG -> {
                submitButton.text = customText.getText("Reg_Btn_SubmitnRetain")
                submitButton.setBackgroundResource(R.drawable.button_submit_left_orange)
                submitButton.setOnClickListener(View.OnClickListener {

                    isRetainRegistration = true
                    validateAndSave(Config.FUNC_TYPE_REG)
                })
                submitButtonsView.addView(submitButton)
                submitButtonLeft.text = customText.getText("Reg_Btn_Submit")
                submitButtonLeft.setBackgroundResource(R.drawable.button_submit_right_yellow)
                submitButtonLeft.setOnClickListener(View.OnClickListener {

                    isRetainRegistration = false
                    validateAndSave(Config.FUNC_TYPE_REG)
                })
                submitButtonsView.addView(submitButtonLeft)
            }
            else -> {
                submitButton.text = customText.getText("Reg_Btn_Submit")
                submitButton.setBackgroundResource(R.drawable.button_submit_yellow)
                submitButton.setOnClickListener(View.OnClickListener {
                    isRetainRegistration = false
                    validateAndSave(funcType)
                })
                submitButtonsView.addView(submitButton)
            }
        }

        return submitButtonsView
    }

    /**
     * This only creates a field when the registration requires a project and the runtime flag
     * "hasProject" is set. Otherwise systemProjectField stays null and every project step is
     * skipped.
     */
    protected fun generateSystemFields() {
        // Hvis registreringen ikke tilhører et prosjekt, kan feltet ikke vises.
        if (isProjectRequired == true) {
            var project: Project? = null
            val hasProject = rtc.getBoolean("hasProject", false)
            if (hasProject == true) {
                val factory: DataFieldsFactory = DataFieldsFactory(this)
                val lprojectLabelText = customText.getText("LABEL_PROJECT", this, R.string.project_label)
                val lfieldSettings =
                    FieldSettings(23, lprojectLabelText, 1)
                try {
                    val fprojectField =
                        factory.getProjectSystemField(lfieldSettings)
                    // Only a Project instance is kept. If the factory returns anything else,
                    // project stays null, the non-null assertion below throws, and the catch logs
                    // it without adding a view.
                    if (fprojectField is Project) {
                        project = fprojectField
                    }
                    if (project != null) {
                        rememberLastUsedProject =
                            FunctionDao.rememberLastUsedProject(regTypeId, db, TAG)

                        // Pre-fills the selector with the last project remembered for this
                        // regTypeId. saveData adds the new choice back under the same id.
                        if (rememberLastUsedProject == true) {
                            project.setLastProjectValue(regTypeId)
                        }
                        systemProjectField = project
                    }
                    formListLayout.addView(project!!.getView())
                } catch (iException: Exception) {
                    LogUtility.e(
                        TAG,
                        "generateSystemFields >> Data field view is not set.",
                        iException
                    )
                }
            }
        }
    }

    /**
     * Every row of the cursor is turned into a Field with the same index, type id, title and guid.
     * Fields are added to fieldList and formListLayout in cursor order, and field conditions are
     * applied to the whole list afterwards.
     */
    protected fun generateFields(formFields: Cursor?) {
        if (formFields!!.moveToFirst()) {
            val factory: DataFieldsFactory = DataFieldsFactory(this)
            do {
                val dfTypeId =
                    formFields.getInt(formFields.getColumnIndexOrThrow("DataFieldTypeId"))
                val lFieldSettings = FieldSettings(formFields)
                lFieldSettings.index = indexToBeSaved
                lFieldSettings.funcNameId = regTypeId
                lFieldSettings.functionName = this.title
                lFieldSettings.functionType = 0
                // The factory is called before the type checks. Subform rows are therefore also
                // created, but then skipped.
                val fField: Field? =
                    factory.getField(lFieldSettings, null, registrationId, false, null, statusUploader, workOrderUploader, priceService)
                val fieldMainLayout =
                    LinearLayout(this)
                fieldMainLayout.orientation = LinearLayout.VERTICAL
                // GPS trail fields keep their data but hide their UI. They are still added to
                // fieldList and to the layout.
                if (dfTypeId == Config.DATA_FIELD_GPSTRAIL) {
                    val gpsTrail = fField as GpsTrail
                    gpsTrail.hideUi()
                } else if (dfTypeId == Config.DATA_FIELD_SUBFORM) {
                    // In a do-while, continue jumps to the moveToNext check. Subform fields are
                    // left out of fieldList and the layout, and the loop goes on with the next
                    // row.
                    continue
                } else if (dfTypeId == Config.DATA_FIELD_PHOTO) {
                    lFieldSettings.index = 1
                } else if (dfTypeId == Config.DATA_FIELD_VIDEO) {
                    lFieldSettings.index = 1
                }
                // A null field is not added to fieldList. The following addView then throws on the
                // assertion and is only logged, so that row is silently missing from the form.
                if (fField != null) {
                    fieldList.add(fField)
                }
                try {
                    formListLayout.addView(fField!!.getView())
                } catch (iException: Exception) {
                    LogUtility.e(TAG, "generateFields >> Data field view is not set.", iException)
                }
            } while (formFields.moveToNext())
        }

        // Handle conditions of fields here.
        val condition = Condition()
        // Runs once over the complete list, because conditions and linked objects can refer to
        // fields that appear later in the cursor.
        condition.renderWithConditionsAndLinkedObjects(fieldList, db)
    }

    /**
     * Matches each default row to fields by DataFieldId. If several rows exist for the same field,
     * the last one read wins. A null or empty cursor leaves all fields untouched.
     */
    private fun setDefaultData(fFormid: Int) {
        val cursorDataFieldDefaultData = CompanyUserDefaultFieldDataDao.getDefaultData(db, TAG, fFormid)
        if (cursorDataFieldDefaultData != null && cursorDataFieldDefaultData.moveToFirst()) {
            do {
                for (f in fieldList) {
                    if (cursorDataFieldDefaultData.getInt(
                            cursorDataFieldDefaultData.getColumnIndexOrThrow(
                                "DataFieldId"
                            )
                        ) == f.fieldId
                    ) {
                        val value = cursorDataFieldDefaultData.getString(
                            cursorDataFieldDefaultData
                                .getColumnIndexOrThrow("Value")
                        )
                        f.valueForField=(value)
                    }
                }
            } while (cursorDataFieldDefaultData.moveToNext())
        }
        cursorDataFieldDefaultData?.close()
    }

    /**
     * Reads the first FunctionData row for this guid and form. Its Data column is the same JSON
     * array that saveData writes, for example [{"DataFieldId":7,"DataFieldTypeId":1,"Value":"x"}],
     * so field 7 receives "x".
     */
    private fun setPreviousData(guid: String?, formId: Int) {
        val cursorPreviousData =
            FunctionDao.getPreviousDataForFormId(db, TAG, guid, formId)
        if (cursorPreviousData != null && cursorPreviousData.moveToFirst()) {
            // This is set before parsing, so even a row whose JSON cannot be parsed makes the next
            // save an update rather than an insert.
            isAddNew = false // If previous data is available then dataUpdate is required and no new object is added
            val previousData =
                cursorPreviousData.getString(cursorPreviousData.getColumnIndexOrThrow("Data"))
            try {
                val jsonArray = JSONArray(previousData)
                val jsonArrayLength = jsonArray.length()
                // For each field, every JSON entry is scanned. Fields with no entry keep their
                // current value, and if an id appears more than once, the last entry wins.
                for (i in fieldList) {
                    for (j in 0 until jsonArrayLength) {
                        val jsonObject = jsonArray.getJSONObject(j)
                        val dataFieldId = jsonObject.getInt("DataFieldId")
                        if (i.fieldId == dataFieldId) {
                            val value = jsonObject.getString("Value")
                            i.valueForField = value
                        }
                    }
                }
            } catch (je: JSONException) {
                LogUtility.e(TAG, je)
            }
        }
        cursorPreviousData?.close()
    }

    /**
     * Restores the saved Project column into the project selector. Nothing happens when no project
     * field was created or no row exists.
     */
    private fun setPreviousSystemData(guid: String?) {
        val cursorFunctionData =
            FunctionDao.getFunctionData(db, TAG, guid)
        if (cursorFunctionData != null && cursorFunctionData.moveToFirst()) {
            val projectId = cursorFunctionData.getString(cursorFunctionData.getColumnIndexOrThrow("Project"))
            if (systemProjectField != null) {
                systemProjectField?.setValueForField(projectId)
            }
        }
        cursorFunctionData?.close()
    }

    /**
     * validate() is called on every field first, so the isValid flags reflect current values.
     * Because of the short-circuit, GPS fields are checked only once all other fields are valid,
     * which means at most one dialog appears per attempt.
     */
    fun isEveryFieldValid(regClass: Int = funcType): Boolean {
        for (field in fieldList) {
            field.validate()
        }
        return isEveryNonGpsFieldValid() && isEveryGpsFieldValid(regClass)
    }

    /**
     * @return
     * true if valid false otherwise
     */
    private fun isEveryNonGpsFieldValid(): Boolean {
        // Collects the titles of every invalid non-GPS field, with an empty string for a missing
        // title, so that all of them can be listed in a single dialog.
        val brokenRules = ArrayList<String>()
        for (f in fieldList) {
            if (!f.isValid && f.dfTypeId != Config.DATA_FIELD_GPS && f.dfTypeId != Config.DATA_FIELD_MGPS) {
                var value = f.fieldSettings.title
                if (value == null) {
                    value = ""
                }
                brokenRules.add(value)
            }
        }

        if (brokenRules.isNotEmpty()) {
            val builder1 = AlertDialog.Builder(this)
            builder1.setTitle(R.string.please_fill_all_required_fields)
            val fieldNames = brokenRules.joinToString("\n")
            builder1.setMessage("Fields not filled in:\n$fieldNames")
            builder1.setPositiveButton(R.string.ok) { dialogInterface, i -> dialogInterface.dismiss() }
            builder1.show()
            return false
        }
        return true
    }

    /**
     * @return true if every gps field is valid.
     */
    private fun isEveryGpsFieldValid(regClass: Int): Boolean {
        // Only the first invalid, editable GPS or MGPS field triggers a dialog. Invalid read-only
        // GPS fields are passed over and do not block saving. Each dialog answer calls
        // validateAndSave again, so saving resumes without another button press.
        for (f in fieldList) {
            if (!f.isValid && (f.dfTypeId == Config.DATA_FIELD_GPS || f.dfTypeId == Config.DATA_FIELD_MGPS)) {
                if (f.isReadOnly == false) {
                    val builder1 = AlertDialog.Builder(this)
                    builder1.setTitle(R.string.gps_location)
                    builder1.setMessage(R.string.no_gps_fix_for_the_current_location)
                    builder1.setPositiveButton(R.string.yes) { dialogInterface, i ->
                        if (!(f as Gps).setLastKnownLocation()) {
                            val builder5: AlertDialog.Builder = android.app.AlertDialog.Builder(this@RegistrationActivity)
                            builder5.setTitle(R.string.gps_location)
                            builder5.setMessage(R.string.location_data_not_found)
                            builder5.setNegativeButton(R.string.ok) { dialogInterface, i ->
                                (f as Gps).setSkipGps(true)
                                validateAndSave(regClass)
                                dialogInterface.dismiss()
                            }
                            builder5.show()
                        } else {
                            validateAndSave(regClass)
                            dialogInterface.dismiss()
                        }
                    }
                    // "No" marks this field valid and skips GPS for it before retrying. Validation
                    // is run again on the retry.
                    builder1.setNegativeButton(R.string.no) { dialogInterface, i ->
                        f.isValid = true
                        (f as Gps).setSkipGps(true)
                        validateAndSave(regClass)
                        dialogInterface.dismiss()
                    }
                    builder1.show()
                    return false
                }
            }
        }
        return true
    }

    /**
     * This is the entry point for every save button and every GPS dialog retry. It returns true
     * only when saveData ran, and false when a validation dialog was shown.
     */
    fun validateAndSave(regClass: Int): Boolean {
        if (isEveryFieldValid(regClass)) {
            return saveData(regClass)
        }
        return false
    }

    /**
     * Writes one FunctionData row from all fields, updates the start-stop and remembered-project
     * state, queues the guid for upload, then resets or closes the form. All timestamps in the row
     * come from a single Date, so SaveTime and Start or End are equal.
     */
    private fun saveData(regClass: Int): Boolean {
        val sdf = SimpleDateFormat(Config.DATETIME_FORMAT_ISO)
        val dateNow = Date()
        val toStore = JSONArray()
        val preview = StringBuilder()
        for (f in fieldList) {
            val field = JSONObject()
            try {
                // Subform fields are never serialized, but they can still add to the preview and
                // take part in the time-log check below.
                if (f.dfTypeId != Config.DATA_FIELD_SUBFORM) {
                    field.put("DataFieldId", f.fieldId)
                    field.put("DataFieldTypeId", f.dfTypeId)
                    field.put(
                        "Value",
                        f.valueForField
                    )
                    toStore.put(field)
                }
                // Each previewable field adds its preview followed by a line break. For example,
                // two fields with previews "A" and "B" give "A\nB\n" on a system that uses "\n".
                if (f.isPreviewable) {
                    preview.append(f.preview)
                    preview.append(System.getProperty("line.separator"))
                }
                // A time log drives the start-stop flags. Any status other than checked out starts
                // the function under this guid if it is not already running, and checked out
                // clears it. History edits leave the flags alone.
                if (f.dfTypeId == Config.DATA_FIELD_TIMELOG && !isEditHistory) {
                    // Stores the guid in the runtime config when the function is not started
                    // and the time log is not in state 2.
                    if (!isFunctionStartedRuntimeConfig() && (f as TimeLog).status != TimeLog.STATUS_CHECKED_OUT) {
                        startFunction()
                    }
                    // Ends the function and clears the guid from the runtime config
                    else if((f as TimeLog).status == TimeLog.STATUS_CHECKED_OUT){
                        endFunction()
                    }
                }
            } catch (ignored: JSONException) {
                LogUtility.e(TAG, ignored)
            }
        }
        if (systemProjectField != null && rememberLastUsedProject == true) {
            systemProjectField!!.addToRememberProjectValue(regTypeId)
        }
        val cv = ContentValues()
        // For inspections the column written depends on the runtime flag. With no running
        // inspection, the save time goes into End, and with one running, it goes into Start.
        if (regClass == Config.FUNC_TYPE_INSPECTION) {

            // If no inspection is running, store the end time, otherwise the start time
            if(!rtc.getBoolean("isInspectionRunning", false)) {
                cv.put("End", sdf.format(dateNow))
            }
            else {
                cv.put("Start", sdf.format(dateNow))
            }
        }
        cv.put("Data", toStore.toString())
        cv.put("SaveTime", sdf.format(dateNow))
        cv.put("Uploaded", 0)
        cv.put("Priority", 0)
        cv.put("Preview", preview.toString())
        // The project value is parsed as an integer, and 0 is stored when there is no project
        // field or it has no value. A non-numeric value would throw here.
        val systemProjectId = if (systemProjectField != null) systemProjectField!!.valueForField else null
        val projectId = if (systemProjectId != null) systemProjectId.toInt() else 0
        cv.put("Project", projectId)

        // Update or insert
        if (!isAddNew) {
            // An update rewrites only the data, time, upload, priority, preview and project
            // columns of the row matching this guid and form. The identifying columns are written
            // only by the insert branch.
            db.update(
                "FunctionData",
                cv,
                "Guid=? AND Formid=" + formId,
                arrayOf(registrationId.toString())
            )
        } else { //Insert
            cv.put("Guid", registrationId)
            cv.put("FunctionTypeId", regTypeId)
            cv.put("Formid", formId)
            cv.put("FunctionType", regClass)
            cv.put("CurrentStatus", 0)
            cv.put("IndexNo", indexToBeSaved)
            db.insert("FunctionData", null, cv) // Insert FunctionData Action
        }

        // The guid is copied before the coroutine starts, because a retained submission replaces
        // registrationId right after this. The upload is queued from a scope that is not tied to
        // the activity, so finishing does not cancel it.
        val tempRegistrationId = registrationId
        CoroutineScope(Job() + Dispatchers.IO).launch {
            registrationUploader.actor
                .send(UploadRegistration(this@RegistrationActivity, tempRegistrationId!!))
        }
        val rdata = getString(R.string.save_reg)
        Toast.makeText(this, rdata, Toast.LENGTH_LONG).show()
        // After "submit and retain", the same form is cleared and continues under a new guid.
        // Otherwise each field finalizes its background work before the activity closes.
        if (isRetainRegistration) {
            registrationId = generateUUID()
            resetFields(registrationId!!)
        } else {
            finalizeBackground()
            finish()
        }
        return true
    }

    /**
     * Resets all fields for a new registration with the given guid.
     */
    private fun resetFields(newGuid: String) {
        // Each field gets the new guid with its reset. The project field is reset separately,
        // because it is not in fieldList.
        for (f in fieldList) {
            f.reSet(newGuid)
        }
        if (systemProjectField != null) {
            systemProjectField!!.reSet(newGuid)
        }
        LogUtility.i(TAG, "resetFields() >>  --------- Data reset ----------- ");
    }

    private fun finalizeBackground() {
        for (f in fieldList) {
            f.finalizeBackground()
        }
    }

    /**
     * Returns the first field whose fieldId equals id. For ids above 2000000000, a double
     * drop-down whose fakeDropDownId equals id also matches, so callbacks carrying that id reach
     * the owning DoubleDropDown. It returns null when nothing matches.
     */
    private fun getField(id: Int): Field? {
        for (f in fieldList) {
            if (id > 2000000000 && f.dfTypeId == Config.DATA_FIELD_DOUBLE_DROPDOWN) {
                if ((f as DoubleDropDown) .fakeDropDownId == id) {
                    return f
                }
            }
            if (f.fieldId == id) {
                return f
            }
        }
        return null
    }

    /**
     * Returns only the first field of the given type, in layout order, or null if there is none.
     */
    fun getFieldByType(dfTypeId: Int): Field? {
        for (f in fieldList) {
            if (f.dfTypeId == dfTypeId) {
                return f
            }
        }
        return null
    }

    /**
     * The activity closes at once when no field, including the project field, reports user-changed
     * data. Otherwise the user is asked to confirm before leaving.
     */
    private fun confirmCancel() {
        var dataChanged = true
        for (f in fieldList) {
            if (f.isUserChangedData) {
                dataChanged = false
                break
            }
        }
        if (dataChanged && systemProjectField != null) {
            dataChanged = systemProjectField!!.isUserChangedData == false
        }
        if (dataChanged) {
            finish()
        } else {
            AlertDialog.Builder(this).setMessage(R.string.are_you_sure)
                .setPositiveButton(
                    R.string.yes
                ) { dialog: DialogInterface?, which: Int -> finish() }
                .setNegativeButton(
                    R.string.no
                ) { dialog: DialogInterface, which: Int -> dialog.cancel() }.show()
        }
    }

    /**
     * Anything other than RESULT_OK is ignored. An OK result must carry extras with "dfId" and
     * "type", because the non-null assertions throw otherwise. The "type" extra chooses which
     * field class the target is cast to and which extra key holds the value.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Activity.RESULT_OK != resultCode) {
            return
        }
        val returnExtras = data!!.extras
        val dfId = returnExtras!!.getInt("dfId")
        val type = returnExtras.getInt("type")
        when (type) {
            33 -> {
                val f = getField(dfId) as NvdbObject?
                val roadObjectId = returnExtras.getString("value", "")
                f!!.changeValue(roadObjectId)
            }
            21 -> {
                val objectDb = getField(dfId) as ObjectDb?
                val objId = returnExtras.getString("select", "")
                objectDb!!.valueForField = objId
            }

            // For attachments and photos the request code also has to match. An unmatched code
            // leaves the field unchanged.
            35 -> {
                val attachmentField = getField(dfId) as Attachment?
                if (requestCode == Attachment.ATTACHMENT_FIELD_REQUEST_CODE) {
                    val attachmentId = returnExtras.getString("value")
                    attachmentField!!.setValueForField(attachmentId!!)
                }
            }
            6 -> {
                val photoDataField = getField(dfId) as Photo?

                if (requestCode == Photo.PHOTO_FIELD_REQUEST_CODE) {
                    val valueStr1 = returnExtras.getString("photoFileName")
                    photoDataField!!.addPhotoFileName(valueStr1!!)
                } else if (requestCode == Photo.PHOTO_FIELD_REQUEST_CODE_GALLERY) {
                    val photoId = returnExtras.getString("value")
                    photoDataField!!.setValueForField(photoId!!)
                }
            }
            36 -> {
                val fSignature = getField(dfId) as SignatureV2
                val sigFileName = returnExtras.getString("filename")
                fSignature.setImageWithName(sigFileName)
            }
            27 -> {
                val field = getField(dfId) as Signature
                val filename = returnExtras.getString("filename")
                field.setImageWithName(filename)
            }
        }
    }

    public override fun onProjectSelected(selected: String, text: String, type: Int) {
        if (systemProjectField != null) {
            systemProjectField!!.setValueForField(selected)
        }
    }

    /**
     * A null value means the dialog could not format the date. The user is told, and no field
     * changes.
     */
    public override fun onDateTimeSelected(value: String?, dataFieldId: Int, type: Int, selectionType: Int) {
        if (value == null) {
            Toast.makeText(this, "Could not encode date", Toast.LENGTH_LONG).show()
            return
        }
        when (type) {
            4 -> {
                val field = getField(dataFieldId) as DateTime?
                field!!.setValueForField(value)
            }
            26 -> {
                val timeLogField = getField(dataFieldId) as TimeLog?
                timeLogField!!.setValue(value, selectionType)
            }
            // For a date-time range, selectionType 1 sets the start value and 2 sets the end
            // value. Any other selection type is ignored.
            17 -> {
                val dateTimeRange = getField(dataFieldId) as DateTimeRange?
                when (selectionType) {
                    1 -> dateTimeRange!!.setFromValue(value)
                    2 -> dateTimeRange!!.setToValue(value)
                }
            }
        }
    }

    public override fun onDropdownListItemSelected(
        selected: String,
        text: String,
        dataFieldId: Int,
        type: Int
    ) {
        when (type) {
            7 -> {
                val dropDown = getField(dataFieldId) as DropDown?
                dropDown!!.setValueForField(selected)
            }
            // dataFieldId is passed on to the drop-down as well, because getField may have matched
            // it through fakeDropDownId. That lets the field tell which of its two lists was
            // chosen.
            11 -> {
                LogUtility.i(
                    TAG,
                    "DATA_FIELD_DOUBLE_DROPDOWN data field id: $dataFieldId Item :$selected"
                )
                val doubleDropDown = getField(dataFieldId) as DoubleDropDown?
                doubleDropDown!!.setValue(dataFieldId, selected)
            }
        }
    }

    override fun onCheckboxSelected(
        selected: String,
        dataFieldId: Int
    ) {
        val checkboxListField = getField(dataFieldId) as CheckBoxList?
        checkboxListField!!.setValueForField(selected)
    }

    override fun onRadioButtonSelected(
        selected: String,
        dataFieldId: Int
    ) {
        val radioButtonListField = getField(dataFieldId) as RadioButtonList?
        radioButtonListField!!.setValueForField(selected)
    }

    /**
     * The type argument is not used. The field found by id is always cast to Gps, so an id that
     * belongs to another field class would throw.
     */
    override fun onMarkerUpdate(value: String, dataFieldId: Int, type: Int) {
        val gpsField = getField(dataFieldId) as Gps
        gpsField.setValueForField(value)
    }

    /**
     * Refreshes the road location of the GPS fields when the road database (NVDB) download status changes.
     */
    inner class NvdbDownloadStatusChangedReceiver : BroadcastReceiver() {
        /**
         * The file existence and stored status are read only for the log line. Every Gps field in
         * fieldList is refreshed, whatever those values are.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == RoadDbDownloaderService.ACTION_NVDB_DOWNLOAD_STATUS_CHANGED) {
                val dbFile = File(SqliteRoadDatabase.getDbFileName(context))
                val runtimeConfig = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_PERSIST)
                val downloadStatus =
                    runtimeConfig.getInt("roadMapDbV2Ready", 0)
                LogUtility.i(
                    TAG,
                    "Received method called for NvdbDownloadStatusChangedReceiver, will check if gps fields exists. DB exists?: " + dbFile.exists() + ", road db download status: " + downloadStatus
                )
                for (f in fieldList) {
                    var gps: Gps? = null
                    if (f is Gps) {
                        gps = f
                    }
                    gps?.refreshRoadLocation()
                }
            }
        }
    }

    companion object {
        /**
         * Used as the log tag and as the tag argument for every DAO call in this activity.
         */
        private const val TAG = "RegistrationActivity"
    }
}

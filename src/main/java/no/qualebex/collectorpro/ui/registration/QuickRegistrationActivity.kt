/*
 * Shows a quick-registration form built from the visible fields of one form and then runs a photo
 * loop. Pressing Start validates the fields and opens the camera. Each photo that comes back saves
 * one FunctionData row, queues that registration for upload, and reopens the camera under a new
 * registration id. The dialog fragments report user choices through the listener callbacks, which
 * find the target field by id and set its value. fieldList and systemFieldList are filled once in
 * onCreate. Validation, saving, cancel confirmation and the road-database receiver all share these
 * lists, so every callback depends on onCreate having built them first.
 */
package no.qualebex.collectorpro.ui.registration

import androidx.appcompat.app.AppCompatActivity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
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

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.dataupload.uploaders.RegistrationUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.UploadRegistration
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldDao
import no.qualebex.collectorpro.domain.model.roaddb.SqliteRoadDatabase
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.retrofit.price.PriceService
import no.qualebex.collectorpro.domain.utilities.CustomText
import no.qualebex.collectorpro.ui.datafields.Condition
import no.qualebex.collectorpro.ui.datafields.DataFieldsFactory
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.datafields.fields.CheckBoxList
import no.qualebex.collectorpro.ui.datafields.fields.DateTime
import no.qualebex.collectorpro.ui.datafields.fields.DateTimeRange
import no.qualebex.collectorpro.ui.datafields.fields.DoubleDropDown
import no.qualebex.collectorpro.ui.datafields.fields.DropDown
import no.qualebex.collectorpro.ui.datafields.fields.Gps
import no.qualebex.collectorpro.ui.datafields.fields.Photo
import no.qualebex.collectorpro.ui.datafields.fields.RadioButtonList
import no.qualebex.collectorpro.ui.datafields.subactivities.camera.CameraActivity
import no.qualebex.collectorpro.ui.datafields.systemfields.Project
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
import no.qualebex.collectorpro.Config

@AndroidEntryPoint(AppCompatActivity::class)
class QuickRegistrationActivity : Hilt_QuickRegistrationActivity(), DropdownListItemSelectorDialogFragment.OnDropdownListItemSelectorListener,
    DateTimeSelectorDialogFragment.OnDateTimeSelectorListener,
    ProjectSelectorDialogFragment.OnProjectSelectorListener,
    ChecklistItemSelectorDialogFragment.OnChecklistItemSelectorListener,
    RadioButtonListItemSelectorDialogFragment.OnRadioButtonListItemSelectorListener,
    MapDialogFragment.OnMarkerUpdateListener {
    /**
     * Every form field, in cursor order, including the photo field, which has no view. Validation,
     * saving and all selection callbacks search this list, so a field that is not added here can
     * never receive a value.
     */
    private val fieldList = ArrayList<Field>()
    /**
     * Holds only the project field, and only when it is enabled. saveData reads the project id
     * from this list, so the project does not appear in the Data JSON.
     */
    private val systemFieldList = ArrayList<Field>()
    private lateinit var db: SQLiteDatabase
    /**
     * Guid of the registration being filled. It is replaced after each saved photo, so each photo
     * produces its own FunctionData row.
     */
    private var registrationId: String? = null
    private var regTypeId = 0
    private var formId = 0
    private var formListLayout: LinearLayout? = null
    private lateinit var rtc: RunTimeConfig
    /**
     * Data field id of the last photo-type row in the cursor. It stays 0 when the form has no
     * photo field, and that 0 is still passed to the camera on Start.
     */
    private var dfIdPhoto = 0
    private lateinit var auth: Auth

    @Inject
    lateinit var registrationUploader: RegistrationUploader

    @Inject
    lateinit var statusUploader: StatusUploader

    @Inject
    lateinit var workOrderUploader: WorkOrderUploader

    @Inject
    lateinit var priceService: PriceService
    /**
     * Non-null only between onResume and onPause.
     */
    private var nvdbDownloadStatusChangedReceiver: NvdbDownloadStatusChangedReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.registration_activity)
        db = DatabaseHelper.getInstance(this).myWritableDatabase
        rtc = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        auth = Auth(this)
        formListLayout = findViewById(R.id.formListLayout)
        // The activity needs extras; an intent without any throws here.
        val extra = intent.extras!!
        for (key in extra.keySet()) {
            LogUtility.i(TAG, "Bundle key: $key = \"" + extra[key] + "\"")
        }
        // getInt returns 0 for a missing key, so a missing formId loads the fields of form 0.
        formId = extra.getInt("formId")
        regTypeId = extra.getInt("funcNameId")
        val functionName = extra.getString("functionName")
        if (functionName != null && !TextUtils.isEmpty(functionName)) {
            val registrationActivityHeading = findViewById<TextView>(R.id.reg_activity_heading)
            registrationActivityHeading.text = functionName
        }
        // Nothing sets the id before this point, so a new activity instance, including a recreated
        // one, always gets a new id here.
        if (registrationId == null) {
            registrationId = generateUUID()
            LogUtility.i(TAG, "onCreate >> New reg id is created  : $registrationId")
        }

        // Get visible quick registration fields for the form
        val formFields = DataFieldDao.getVisibleFormFieldsForQuickRegistrations(formId, db, TAG)!!
        // Zero fields only shows a toast; the activity stays open and still gets its Start button.
        val numFields = formFields.count
        if (numFields == 0) {
            LogUtility.e(TAG, "onCreate >> Number of field count is 0.")
            Toast.makeText(this, getString(R.string.data_error), Toast.LENGTH_LONG).show()
        }
        // Any exception while building is logged and swallowed, leaving a partly built form. The
        // finally block closes the cursor in every case, so the cursor must not be kept by the
        // fields.
        try {
            showRegTypeFields(formFields)
        } catch (e: Exception) {
            LogUtility.e(TAG, e)
        } finally {
            formFields.close()
        }
    }

    /**
     * The order sets the screen layout: the project field first, then the form fields, then the
     * Start row last.
     */
    private fun showRegTypeFields(formFields: Cursor?) {
        generateSystemFields()
        generateFields(formFields)
        val rowParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        val margin = resources.getDimension(R.dimen.small_spacing).toInt()
        rowParams.setMargins(margin, margin, margin, margin)
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.layoutParams = rowParams
        val startButton = Button(this)
        startButton.setText(R.string.start)
        startButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.form_button_text_size))
        startButton.setTextColor(ContextCompat.getColor(this, R.color.button_text_color))
        startButton.setBackgroundResource(R.drawable.button_submit_yellow)
        startButton.isAllCaps = true
        startButton.layoutParams = rowParams
        // With a valid form, Start opens CameraActivity with request code 1 and index "0", and
        // onActivityResult handles the returned photo. An invalid form gets an error dialog
        // instead.
        startButton.setOnClickListener {
            // If a GPS field fails, the GPS question from isEveryFieldValid and this error dialog
            // are both shown.
            if (isEveryFieldValid) {
                val intent = Intent(this@QuickRegistrationActivity, CameraActivity::class.java)
                val bundle = Bundle()
                bundle.putString("registrationId", registrationId)
                bundle.putString("camType", "quickRegistration")
                bundle.putString("index", "0")
                bundle.putInt("formId", formId)
                bundle.putInt("dfId", dfIdPhoto)
                LogUtility.i(TAG, "dfIdPhoto: $dfIdPhoto id ")
                intent.putExtras(bundle)
                startActivityForResult(intent, 1)
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.error)
                builder.setMessage(R.string.please_fill_all_required_fields)
                builder.setPositiveButton(R.string.ok) { dialogInterface, _ -> dialogInterface.dismiss() }
                builder.show()
            }
        }
        row.addView(startButton)
        formListLayout!!.addView(row)
    }

    /**
     * For each cursor row this builds a FieldSettings, sets functionType 2, creates the field
     * through the factory and adds its view. After the loop, Condition applies its rendering rules
     * across the whole list using the database.
     */
    private fun generateFields(formFields: Cursor?) {
        // An empty cursor skips the loop and leaves fieldList empty. isEveryFieldValid then
        // returns true, so Start goes straight to the camera.
        if (formFields!!.moveToFirst()) {
            val dff = DataFieldsFactory(this)
            do {
                val dfTypeId = formFields.getInt(formFields.getColumnIndexOrThrow("DataFieldTypeId"))
                val fieldSettings = FieldSettings(formFields)
                fieldSettings.functionType = 2
                when (dfTypeId) {
                    // Photo field
                    6 -> {
                        fieldSettings.index = 1
                        // With several photo fields, the last one in the cursor wins.
                        dfIdPhoto = fieldSettings.id
                    }
                    14 -> fieldSettings.index = 1
                    else -> {}
                }

                // A null from the factory throws at the !! on the next line. onCreate's catch logs
                // it, and no later rows or Start button are added.
                val f = dff.getField(fieldSettings, null, registrationId, false, null, statusUploader, workOrderUploader, priceService)
                fieldList.add(f!!)
                // Only the view insertion is guarded; the field stays in fieldList even if its
                // view fails.
                try {
                    // The photo field is kept in fieldList only, without a view
                    if (dfTypeId != Config.DATA_FIELD_PHOTO) {
                        formListLayout!!.addView(f.view)
                    }
                } catch (e: Exception) {
                    LogUtility.e(TAG, "generateFields >> Data field view is not set.", e)
                }
            } while (formFields.moveToNext())
        }
        val condition = Condition()
        fieldList.let { condition.renderWithConditions(it, db) }
    }

    /**
     * Runs only when the runtime flag hasProject is true; it defaults to false.
     */
    private fun generateSystemFields() {
        if (rtc.getBoolean("hasProject", false)) {
            val dtf = DataFieldsFactory(this)
            // 23: project system field
            val settings = FieldSettings(23, CustomText(this).getText("LABEL_PROJECT", this, R.string.project_label), 1)
            try {
                val ddl = dtf.getProjectSystemField(settings)
                if (ddl != null) {
                    systemFieldList.add(ddl)
                }
                formListLayout!!.addView(ddl!!.view)
            } catch (e: Exception) {
                LogUtility.e(TAG, "generateSystemFields >> Data field view is not set.", e)
            }
        }
    }

    /**
     * Back always goes through confirmCancel and never leaves the activity directly.
     */
    override fun onBackPressed() {
        confirmCancel()
    }

    override fun onDestroy() {
        // Each field gets finalizeBackground before the activity's own teardown.
        finalizeBackground()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        nvdbDownloadStatusChangedReceiver = NvdbDownloadStatusChangedReceiver()
        // A new receiver is registered on every resume and removed on pause, so GPS fields refresh
        // only while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(nvdbDownloadStatusChangedReceiver!!, IntentFilter(RoadDbDownloaderService.ACTION_NVDB_DOWNLOAD_STATUS_CHANGED).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    override fun onPause() {
        super.onPause()
        if (nvdbDownloadStatusChangedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(nvdbDownloadStatusChangedReceiver!!)
            nvdbDownloadStatusChangedReceiver = null
        }
    }

    private fun finalizeBackground() {
        for (f in fieldList) {
            f.finalizeBackground()
        }
    }

    /**
     * Asks for confirmation when any non-GPS field holds a value. GPS fields are skipped, so a
     * form holding only a location finishes at once. The return after the first dialog means only
     * one dialog is shown.
     */
    private fun confirmCancel() {
        for (f in fieldList) {
            if (f.dfTypeId != Config.DATA_FIELD_GPS && !f.isEmpty()) {
                AlertDialog.Builder(this).setMessage(R.string.are_you_sure).setPositiveButton(R.string.yes) { _, _ -> finish() }.setNegativeButton(R.string.no) { dialog, _ -> dialog.cancel() }.show()
                return
            }
        }
        finish()
    }

    /**
     * When validation fails, nothing is saved and no message comes from here.
     */
    private fun validateAndSave() {
        if (isEveryFieldValid) {
            saveData(2)
        }
    }

    /**
     * Builds one JSON object per field with its id, type id and value. The preview gets each
     * field's preview followed by a line separator. For example, two fields give Data "[{…},{…}]"
     * and Preview "a\nb\n" with a trailing separator. A JSONException drops only that field.
     * Everything goes into one inserted FunctionData row with Uploaded and CurrentStatus set to 0.
     */
    private fun saveData(regclass: Int) {
        val timeMillis = System.currentTimeMillis()
        val preview = StringBuilder()
        val dataArray = JSONArray()
        for (field in fieldList) {
            val dData = JSONObject()
            try {
                dData.put("DataFieldId", field.fieldId)
                dData.put("DataFieldTypeId", field.dfTypeId)
                dData.put("Value", field.getValueForField())
                preview.append(field.preview)
                preview.append(System.getProperty("line.separator"))
                dataArray.put(dData)
            } catch (e: JSONException) {
                LogUtility.e(TAG, e)
            }
        }
        LogUtility.i(TAG, "saveData() >> $dataArray")
        // SimpleDateFormat uses the default locale and time zone.
        val dateFormat = SimpleDateFormat(Config.DATETIME_FORMAT_ISO)
        val date = Date()
        // Stays 0 without a project field, and the last project field wins. toInt throws
        // NumberFormatException on a non-numeric value such as an empty string.
        var projectId = 0
        for (f in systemFieldList) {
            if (f.dfTypeId == Config.DATA_FIELD_PROJECT) {
                projectId = f.getValueForField().toInt()
            }
        }
        val v = ContentValues()
        v.put("Data", dataArray.toString())
        v.put("SaveTime", dateFormat.format(date))
        v.put("Uploaded", 0)
        v.put("Priority", 0)
        v.put("Project", projectId)
        v.put("Preview", preview.toString())
        v.put("Guid", registrationId)
        v.put("FunctionTypeId", regTypeId)
        v.put("Formid", formId)
        v.put("FunctionType", regclass)
        v.put("CurrentStatus", 0)
        // IndexNo uses the millis taken at the start of saveData, while SaveTime comes from a
        // separate Date object.
        v.put("IndexNo", timeMillis)
        db.insert("FunctionData", null, v)
    }

    /**
     * Calls validate on each field in list order and returns false at the first invalid one.
     * Fields after it are not validated on that pass. The photo field is forced valid, so a
     * missing photo never blocks Start.
     */
    private val isEveryFieldValid: Boolean
        get() {
            for (f in fieldList) {
                f.validate()
                LogUtility.d(TAG, "validate >> field ID: " + f.fieldId + " valid?: " + f.isValid)
                when (f.dfTypeId) {
                    // GPS field without a fix
                    3 -> if (!f.isValid) {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle(R.string.gps_location)
                        builder.setMessage(R.string.no_gps_fix_for_the_current_location)
                        builder.setPositiveButton(R.string.yes) { dialog, _ ->
                            val x = (f as Gps).setLastKnownLocation()
                            if (!x) {
                                val b = AlertDialog.Builder(this@QuickRegistrationActivity)
                                b.setTitle(R.string.gps_location)
                                b.setMessage(R.string.location_data_not_found)
                                b.setNegativeButton(R.string.ok) { innerDialog, _ ->
                                    f.setSkipGps(true)
                                    innerDialog.dismiss()
                                }
                                b.show()
                            }
                            dialog.dismiss()
                        }
                        builder.setNegativeButton(R.string.no) { dialog, _ ->
                            f.setValid(true)
                            (f as Gps).setSkipGps(true)
                            dialog.dismiss()
                        }
                        builder.show()
                    }
                    // The photo field is always valid here
                    6 -> f.setValid(true)
                }
                if (!f.isValid) {
                    return false
                }
            }
            return true
        }

    /**
     * Not a real UUID: it joins the user id and the current millis. For example, userId 7 at
     * millis 1000 gives "7-1000". Two calls in the same millisecond by the same user would produce
     * the same id.
     */
    private fun generateUUID(): String {
        return "${auth.userId}-${System.currentTimeMillis()}"
    }

    /**
     * Returns the first match in list order. An id above the limit can still match a
     * non-double-dropdown field through the plain fieldId branch.
     */
    private fun getField(dfid: Int): Field? {
        for (f in fieldList) {
            // Ids above this limit belong to the fake dropdown of a double dropdown
            if (dfid > 2000000000
                && f.dfTypeId == Config.DATA_FIELD_DOUBLE_DROPDOWN
                && (f as DoubleDropDown).fakeDropDownId == dfid) {
                LogUtility.d(TAG, "getField : Fake field found")
                return f
            } else if (f.fieldId == dfid) {
                LogUtility.d(TAG, "getField : field found")
                return f
            }
        }
        return null
    }

    /**
     * Returns the first system field with the given type id, or null.
     */
    private fun getSystemField(type: Int): Field? {
        for (f in systemFieldList) {
            if (f.dfTypeId == type) {
                return f
            }
        }
        return null
    }

    /**
     * Only RESULT_OK with type 6 is handled. Cancelling the camera leaves the current registration
     * unsaved and the form open. Each photo is added, the form is revalidated and saved, the
     * upload is queued, and the camera relaunches, so the loop continues until the camera is
     * cancelled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            val b = data!!.extras!!
            val fieldId = b.getInt("dfId")
            val type = b.getInt("type")
            when (type) {
                6 -> {
                    val photo = getField(fieldId) as Photo?
                    val photoFileName = b.getString("photoFileName")!!
                    photo!!.addPhotoFileName(photoFileName)
                    if (!isEveryFieldValid) {
                        return
                    }
                    validateAndSave()
                    // Captured before registrationId is replaced, so the coroutine uploads the row
                    // just saved rather than the new id.
                    val tempRegId = registrationId
                    // A new IO scope is made for each photo; send suspends there, not on the main
                    // thread.
                    val scope = CoroutineScope(Job() + Dispatchers.IO)
                    scope.launch {
                        val actor = registrationUploader.actor
                        actor.send(UploadRegistration(this@QuickRegistrationActivity, tempRegId!!))
                    }
                    // The photo field is reset to the new id so the next photo belongs to the new
                    // registration.
                    registrationId = generateUUID()
                    photo.reSet(registrationId!!)
                    val intent = Intent(this, CameraActivity::class.java)
                    val bundle = Bundle()
                    bundle.putString("registrationId", registrationId)
                    bundle.putString("camType", "quickRegistration")
                    // This relaunch passes neither the index nor the formId extra that Start
                    // passes.
                    bundle.putInt("dfId", fieldId)
                    intent.putExtras(bundle)
                    startActivityForResult(intent, 1)
                }
            }
        }
    }

    /**
     * Type 7 goes to a DropDown. Type 11 passes dataFieldId on to the DoubleDropDown, since
     * getField resolves both its real id and its fake dropdown id.
     */
    override fun onDropdownListItemSelected(selected: String, text: String, dataFieldId: Int, type: Int) {
        when (type) {
            7 -> {
                val dropDown = getField(dataFieldId) as DropDown?
                dropDown!!.setValueForField(selected)
            }
            11 -> {
                LogUtility.i(TAG, "DATA_FIELD_DOUBLE_DROPDOWN data field id: $dataFieldId Item :$selected"
                )
                val doubleDropDown = getField(dataFieldId) as DoubleDropDown?
                doubleDropDown!!.setValue(dataFieldId, selected)
            }
        }
    }

    /**
     * A null value shows a toast and leaves the field unchanged.
     */
    override fun onDateTimeSelected(value: String?, dataFieldId: Int, type: Int, selectionType: Int) {
        if (value == null) {
            Toast.makeText(this, "Could not encode date", Toast.LENGTH_LONG).show()
            return
        }
        when (type) {
            4 -> {
                val dateTime = getField(dataFieldId) as DateTime?
                dateTime!!.setValueForField(value)
            }
            17 -> {
                val dateTimeRange = getField(dataFieldId) as DateTimeRange?
                // 1: from value, 2: to value
                when (selectionType) {
                    1 -> dateTimeRange!!.setFromValue(value)
                    2 -> dateTimeRange!!.setToValue(value)
                }
            }
        }
    }

    /**
     * The selected string is stored as is; saveData later parses it with toInt.
     */
    override fun onProjectSelected(selected: String, text: String, type: Int) {
        val p = getSystemField(23) as Project?
        if (p != null) {
            p.setValueForField(selected)
        }
    }

    /**
     * Marker updates are ignored on this screen.
     */
    override fun onMarkerUpdate(value: String, dataFieldId: Int, type: Int) {}
    /**
     * The !! below throws if no field has this id.
     */
    override fun onCheckboxSelected(selected: String, dataFieldId: Int) {
        val checklistItem = getField(dataFieldId) as CheckBoxList?
        checklistItem!!.setValueForField(selected)
    }

    override fun onRadioButtonSelected(selected: String, dataFieldId: Int) {
        val radioButtonList = getField(dataFieldId) as RadioButtonList?
        radioButtonList!!.setValueForField(selected)
    }

    /**
     * On the status action, the database file check and the persisted flag are used only for
     * logging. Every Gps field in fieldList is then refreshed.
     */
    inner class NvdbDownloadStatusChangedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (RoadDbDownloaderService.ACTION_NVDB_DOWNLOAD_STATUS_CHANGED == intent.action) {
                val mapDbFile = File(SqliteRoadDatabase.getDbFileName(context))
                // Defaults to 0 when the flag has never been stored.
                val downloadStatus = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_PERSIST).getInt("roadMapDbV2Ready", 0)
                LogUtility.i(TAG, "Received method called for NvdbDownloadStatusChangedReceiver, will check if gps fields exists. DB exists?: ${mapDbFile.exists()}, road db download status: $downloadStatus")
                for (f in fieldList) {
                    if (f is Gps) {
                        f.refreshRoadLocation()
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "QuickRegistrationActivity"
    }
}

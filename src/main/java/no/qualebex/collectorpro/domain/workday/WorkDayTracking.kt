/*
 * Tracks a work day and the trips within it, and records each trip as function data in the SQLite
 * database. The day and trip values live in runTimeConfig and tripStateUtility rather than in
 * fields of this object. tryStartDay and startDay mark the day started, bind it to a work order
 * GUID and call checkAndStartTrip. checkAndStartTrip scans the work order's stored function rows,
 * resumes an open trip or locates the trip form, and otherwise starts WorkOrderIntentService.
 * addTripStartDataToFunctionData saves a new trip record and endTrip completes it; both queue an
 * upload through workOrderUploader, while endDay and forceStopDay close any open trip before
 * clearing the day.
 */
package no.qualebex.collectorpro.domain.workday

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.datasync.workorder.WorkOrderIntentService
import no.qualebex.collectorpro.domain.dataupload.uploaders.UploadWorkOrder
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldAttributeDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.model.sharedprefs.TripStateUtility

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import no.qualebex.collectorpro.Config

/**
 * Every day and trip value is read through runTimeConfig or tripStateUtility on each access
 * instead of being cached, so the properties below always reflect what is currently stored.
 */
class WorkDayTracking(
    private val context: Context,
    private val workOrderUploader: WorkOrderUploader
) {
    companion object {
        private const val TAG = "WorkDayTracking"
    }

    /**
     * Writable handle from the DatabaseHelper singleton, used by every DAO call here, both for
     * reading forms and for saving trip function data.
     */
    private val db: SQLiteDatabase = DatabaseHelper.getInstance(context).myWritableDatabase

    private val runTimeConfig: RunTimeConfig = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME)

    /**
     * Wraps the same runTimeConfig, so the trip flags and fence times it stores sit beside the day
     * keys this class writes directly.
     */
    private val tripStateUtility: TripStateUtility = TripStateUtility(
        runTimeConfig, TAG
    )

    /**
     * Order matters: DayStarted and the work order GUID are written before checkAndStartTrip,
     * which returns early unless the day is started and looks up function data by that GUID. The
     * trip count is set to 0 and the factory geofence seconds are cleared so the new day does not
     * inherit totals. HAS_NO_PAVER is only set to true here; endDay and forceStopDay clear it.
     */
    private fun startDay(workOrderGuid: String, isWorkdayWithoutPaver: Boolean) {
        runTimeConfig.setBoolean("DayStarted", true)
        tripStateUtility.setTotalSecondsInFactoryGeofenceRuntimeConfig(0L)
        if (isWorkdayWithoutPaver) {
            runTimeConfig.setBoolean("HAS_NO_PAVER", true)
        }
        setWorkOrderGuidRuntimeConfig(workOrderGuid)
        resetTripCountRuntimeConfig()
        checkAndStartTrip()
        TripLocationService.startTrip(context)
        LogUtility.i(TAG, "Day started with work order id: $workOrderGuid")
    }

    /**
     * If a day is already running, the user is asked before it is replaced. OK force-stops the old
     * day, starts the new one and calls startWorkDayCallback. Cancel only dismisses, so the
     * callback never runs and the old day stays active. With no running day, the day starts at
     * once and the callback follows.
     */
    fun tryStartDay(
        workOrderGuid: String,
        isWorkdayWithoutPaver: Boolean,
        startWorkDayCallback: () -> Unit
    ) {
        if (isDayStartedRuntimeConfig) {
            LogUtility.e(TAG, "Day already started. Start fail.")
            val alertDialog: AlertDialog =
                AlertDialog.Builder(context).create()
            alertDialog.setTitle(context.getString(R.string.day_already_started))
            alertDialog.setMessage(context.getString(R.string.stop_work_day_message))
            alertDialog.setButton(
                AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok)
            )
            { dialog, _ ->
                LogUtility.e(TAG, "User force stopped the day.")
                // forceStopDay runs first, so any open trip is closed and written under the old
                // GUID before startDay overwrites the GUID.
                forceStopDay()
                dialog.dismiss()
                startDay(workOrderGuid, isWorkdayWithoutPaver)
                startWorkDayCallback()
            }
            alertDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel)
            ) { dialog, _ ->
                LogUtility.e(TAG, "User cancelled force stop the day.")
                dialog.dismiss()
            }
            alertDialog.show()
        } else {
            startDay(workOrderGuid, isWorkdayWithoutPaver)
            startWorkDayCallback()
        }
    }

    /**
     * Unlike endDay, this does not check the GUID and does not call TripLocationService.stopTrip.
     * An open trip is ended through endTrip, so its end data is saved and uploaded; otherwise only
     * the trip state is reset.
     */
    private fun forceStopDay() {
        if (tripStateUtility.isTripStartedRuntimeConfig()) {
            endTrip()
        } else {
            tripStateUtility.resetTripState()
        }
        runTimeConfig.setBoolean("DayStarted", false)
        runTimeConfig.setBoolean("HAS_NO_PAVER", false)
        LogUtility.i(TAG, "Force ended the day with work order id: $workOrderGuidRuntimeConfig")
        setWorkOrderGuidRuntimeConfig("")
    }

    /**
     * Returns true only when a day is started and workOrderGuid equals the stored GUID. Any other
     * call just logs and returns false, leaving the running day untouched; for example, ending
     * with another work order's GUID while day A runs changes nothing.
     */
    fun endDay(workOrderGuid: String): Boolean {
        if (isDayStartedRuntimeConfig && workOrderGuid == workOrderGuidRuntimeConfig) {
            if (tripStateUtility.isTripStartedRuntimeConfig()) {
                endTrip()
            } else {
                tripStateUtility.resetTripState()
            }
            // Location tracking is stopped here, on a normal day end, after any open trip has been
            // closed.
            TripLocationService.stopTrip(context)
            runTimeConfig.setBoolean("DayStarted", false)
            runTimeConfig.setBoolean("HAS_NO_PAVER", false)
            LogUtility.i(TAG, "Day end. Work order id: $workOrderGuidRuntimeConfig")
            setWorkOrderGuidRuntimeConfig("")
            return true
        } else {
            LogUtility.e(
                TAG,
                "Day not started or GUID mismatch. End fail. Try WO ID = $workOrderGuid"
            )
        }
        return false
    }

    /**
     * Starts a trip only within a started day and only once. The fence times are zeroed, the
     * delivery flag is cleared and the closest vehicle id is set to 0 before the started flag is
     * set. It returns false with no state change otherwise, and writes no function data;
     * addTripStartDataToFunctionData does that separately.
     */
    fun startTrip(): Boolean {

        if (!isDayStartedRuntimeConfig) {
            LogUtility.e(TAG, "Day not started. Trip start fail.")
            return false
        }

        if (!tripStateUtility.isTripStartedRuntimeConfig()) {
            tripStateUtility.setInnerFenceTimeRuntimeConfig(0L)
            tripStateUtility.setLastInnerFenceTimeRuntimeConfig(0L)
            tripStateUtility.setOuterFenceTimeRuntimeConfig(0L)
            tripStateUtility.setDeliveryDoneRuntimeConfig(false)
            tripStateUtility.setClosestVehicleIdRuntimeConfig(0)
            tripStateUtility.setTripStartedRuntimeConfig(true)
            LogUtility.i(TAG, "Trip started with work order id: $workOrderGuidRuntimeConfig")
            return true
        } else {
            LogUtility.e(TAG, "Trip already started. Start fail.")
            return false
        }
    }

    /**
     * The count is incremented and the end data written before resetTripState, because
     * writeEndDataToFunctionData reads the fence times and factory seconds from tripStateUtility.
     * If no stored record matches, only the count change and the reset take effect.
     */
    fun endTrip() {
        addTripCountRuntimeConfig()
        writeEndDataToFunctionData()
        tripStateUtility.resetTripState()
        LogUtility.i(TAG, "Trip ended.")
    }

    /**
     * Loads the stored data array for the current GUID, form id and trip index, fills in the end
     * of the trip, and saves it back under the same index. If no array is found, nothing is saved
     * and no upload is queued.
     */
    private fun writeEndDataToFunctionData() {

        val workOrderGuid: String = workOrderGuidRuntimeConfig
        val workDayFormId: Int = workDayFormIdRuntimeConfig
        val tripIndex: Long = tripIndexRuntimeConfig

        val jsonArrayData = FunctionDao.getPreviousDataArrayForIndex(
            workOrderGuid,
            workDayFormId,
            tripIndex,
            db,
            TAG
        )

        if (jsonArrayData != null) {
            LogUtility.i(
                TAG,
                "writeEndDataToFunctionData >> Data: $jsonArrayData - workOrderGuid: $workOrderGuid workDayFormId: $workDayFormId tripIndex: $tripIndex"
            )
        }

        jsonArrayData?.let {
            val jsonArrayLength = it.length()
            //Add tripEnd data
            for (i in 0 until jsonArrayLength) {
                try {
                    val jsonObject = jsonArrayData.getJSONObject(i)
                    // Each type 30 entry holds the trip JSON as a string in Value. It is parsed,
                    // given TripEnd and TimeAtFactoryS, and stored back as a string; a malformed
                    // entry skips only that entry.
                    if (jsonObject.getInt("DataFieldTypeId") == 30) {
                        val tripEndDate = Date()
                        val sdf = SimpleDateFormat(Config.DATETIME_FORMAT_ISO)
                        // Value from getTotalSecondsInFactoryGeofenceRuntimeConfig, narrowed to
                        // Int.
                        val millisInFactory: Int =
                            tripStateUtility.getTotalSecondsInFactoryGeofenceRuntimeConfig().toInt()
                        val value = jsonObject.getString("Value")
                        val json = JSONObject(value)
                        json.put("TripEnd", sdf.format(tripEndDate))
                        json.put("TimeAtFactoryS", millisInFactory)
                        jsonObject.put("Value", json.toString())
                        jsonArrayData.put(i, jsonObject)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            //Add OuterFenceWaitingTime data
            val outerFenceWaitingTimeDataField: JSONObject?
            outerFenceWaitingTimeDataField = DataFieldDao.getFieldByTagName(
                workDayFormId,
                "OuterFenceWaitingTime",
                db,
                TAG
            )
            // Both fence fields are appended to the array rather than replacing any existing
            // entry, and carry the minutes computed at this moment.
            try {
                outerFenceWaitingTimeDataField.put("Value", calculateOuterFenceWaitingTime())
                jsonArrayData.put(outerFenceWaitingTimeDataField)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            //Add OuterFenceExitTime data
            val outerFenceExitTimeDataField: JSONObject?
            outerFenceExitTimeDataField = DataFieldDao.getFieldByTagName(
                workDayFormId,
                "OuterFenceExitTime",
                db,
                TAG
            )
            try {
                // OuterFenceExitTime receives the minutes between the inner fence time and the
                // last inner fence time, not a timestamp.
                outerFenceExitTimeDataField.put("Value", calculateInnerFenceTime())
                jsonArrayData.put(outerFenceExitTimeDataField)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            FunctionDao.saveTripFunctionDataForIndex(
                jsonArrayData, db, TAG, workOrderGuid, workDayFormId, tripIndex
            )

            // A new scope with its own Job is created on each call and not kept, so the upload
            // outlives this method and nothing here can cancel it.
            CoroutineScope(Dispatchers.IO + Job()).launch {
                workOrderUploader.actor.send(UploadWorkOrder(context, workOrderGuid, false))
            }

        }
    }

    /**
     * Creates the stored record for a new trip. The template has empty text fields, no positions
     * and zero distance, and only TripStart is filled with the current time. It is wrapped in a
     * type 30 field using the trip field id saved by checkAndStartTrip or findTripDataField, which
     * reads as 0 if never set. If building the JSON fails, an empty array is saved.
     */
    fun addTripStartDataToFunctionData() {
        val jsonArrayData = JSONArray()
        val tripDataJson: JSONObject?
        try {
            val jsonString =
                "{\"TripStartText\":\"\",\"TripEndText\":\"\",\"PositionData\":[],\"FormIndex\":0,\"Distance\":0.0,\"DistanceText\":\"\",\"TimeAtFactoryS\":\"\",\"TripStart\":\"\",\"TripEnd\":\"\"}"
            tripDataJson = JSONObject(jsonString)
            tripDataJson.put(
                "TripStart",
                SimpleDateFormat(Config.DATETIME_FORMAT_ISO).format(Date())
            )
            val dataFieldJsonObj = JSONObject()
            dataFieldJsonObj.put("Value", tripDataJson.toString())
            dataFieldJsonObj.put("DataFieldId", tripDataFieldIdRuntimeConfig)
            dataFieldJsonObj.put("DataFieldTypeId", 30)
            jsonArrayData.put(dataFieldJsonObj)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The current time in milliseconds becomes the trip index, so later trips get larger
        // indexes, which checkAndStartTrip relies on. It is stored before saving so that
        // writeEndDataToFunctionData later finds this record.
        val tripIndex: Long = System.currentTimeMillis()
        tripIndexRuntimeConfig = tripIndex


        val workOrderGuid: String = workOrderGuidRuntimeConfig
        val workDayFormId: Int = workDayFormIdRuntimeConfig

        LogUtility.i(
            TAG,
            "addTripStartDataToFunctionData >> Data: $jsonArrayData - workOrderGuid: $workOrderGuid workDayFormId: $workDayFormId tripIndex: $tripIndex"
        )

        // Uses the function type id and form id persisted earlier by the trip scan or the form
        // search.
        FunctionDao.saveNewTrip(
            jsonArrayData,
            db,
            TAG,
            functionTypeIdRuntimeConfig,
            workOrderGuid,
            workDayFormId,
            tripIndex
        )


        CoroutineScope(Dispatchers.IO + Job()).launch {
            workOrderUploader.actor.send(UploadWorkOrder(context, workOrderGuid, false))
        }
    }

    /**
     * Runs only when a day is started and no trip is open. It walks every stored function row for
     * the day's GUID, collecting the factory location and the trip field; the last trip field read
     * wins, as does the last row's FunctionTypeId. An open trip record that belongs to a factory
     * is resumed; otherwise the trip form is looked up for later trips.
     */
    fun checkAndStartTrip() {
        if (isDayStartedRuntimeConfig && !tripStateUtility.isTripStartedRuntimeConfig()) {
            //Collect last trip function data
            val cursor = FunctionDao.getFunctionData(db, TAG, workOrderGuidRuntimeConfig)

            var tripDatafieldJson: JSONObject? = null
            var functionTypeId = 0
            var isFactoryToDataField = false
            var lastTripIndex = 0L

            if (cursor != null && cursor.moveToFirst()) {

                //Read factory location data from workOrder data
                do {
                    try {
                        // A JSONException anywhere in a row abandons that row's remaining fields,
                        // but the loop continues with the next row.
                        val jsonArray = JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("Data")))

                        functionTypeId = cursor.getInt(cursor.getColumnIndexOrThrow("FunctionTypeId"))
                        functionTypeIdRuntimeConfig = functionTypeId
                        for (i in 0 until jsonArray.length()) {

                            val jsonObject = jsonArray.getJSONObject(i)
                            // Type 21 fields are used only when DataFieldDao marks them as the
                            // factory field and their value is non-empty.
                            if (jsonObject.getInt("DataFieldTypeId") == 21) {
                                val dataFieldId = jsonObject.getInt("DataFieldId")
                                if (DataFieldDao.isFactoryDataField(dataFieldId, db, TAG)) {
                                    val factoryLocationData = jsonObject.getString("Value")
                                    if (factoryLocationData.isNotEmpty()) {
                                        LogUtility.i(TAG, "Factory location  value: ${jsonObject.getString("Value")}")
                                        tripStateUtility.setFactoryWithNoIntegrationRuntimeConfig(false)

                                        val value = jsonObject.getString("Value")
                                        // Only the part after the last separator is parsed as a
                                        // JSON array; a value with no separator is parsed whole.
                                        val arr = value.split(Config.VALUE_SEPARATOR)
                                        val jArray = JSONArray(arr[arr.size - 1])
                                        for (j in 0 until jArray.length()) {
                                            val jObj = jArray.getJSONObject(j)
                                            // A DataType 7 entry is stored whole as the factory
                                            // location. A DataType 9 entry marks the trip as
                                            // having a factory and sets the no-integration flag,
                                            // which stays false when the key is missing.
                                            if (jObj.getInt("DataType") == 7) {
                                                tripStateUtility.setFactoryLocationRuntimeConfig(
                                                    jObj.toString())
                                            }

                                            // Check whether the factory has an integration or not.
                                            if (jObj.getInt("DataType") == 9) {
                                                var noIntegrationFactory = false
                                                try {
                                                    noIntegrationFactory =
                                                        jObj.getBoolean("NoIntegrationFactory")
                                                } catch (e: JSONException) {
                                                    LogUtility.e(TAG,e)
                                                }
                                                tripStateUtility.setFactoryWithNoIntegrationRuntimeConfig(
                                                    noIntegrationFactory)
                                                isFactoryToDataField = true
                                            }
                                        }
                                    }
                                }
                            }

                            // The row's IndexNo and Formid are saved as the current trip index and
                            // work day form, so a resumed trip is later closed against the same
                            // record.
                            if (jsonObject.getInt("DataFieldTypeId") == 30) {
                                tripDataFieldIdRuntimeConfig = jsonObject.getInt("DataFieldId")
                                tripDatafieldJson = JSONObject(jsonObject.getString("Value"))

                                lastTripIndex = cursor.getLong(cursor.getColumnIndexOrThrow("IndexNo"))
                                val lastIndexFormId = cursor.getInt(cursor.getColumnIndexOrThrow("Formid"))

                                tripIndexRuntimeConfig = lastTripIndex
                                workDayFormIdRuntimeConfig = lastIndexFormId
                                LogUtility.e(
                                    TAG,
                                    "Trip field found on : Index:$lastTripIndex FormId:$lastIndexFormId"
                                )
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } while (cursor.moveToNext())

                // The trip resumes only when the last trip field has a non-empty "TripStart" and
                // "TripEnd" is absent, JSON null or an empty string.
                if (tripDatafieldJson != null && !tripDatafieldJson.isNull("TripStart")
                    && tripDatafieldJson.optString("TripStart").isNotEmpty() && (tripDatafieldJson.isNull(
                        "TripEnd"
                    ) || tripDatafieldJson.optString("TripEnd").isEmpty())
                ) {
                    // lastTripIndex must exceed the last index already resumed, so the same open
                    // record is never resumed twice. For example, with a stored used index of
                    // 5000, a record at 5000 is skipped, while one at 6000 starts the trip and
                    // 6000 becomes the used index.
                    if (isFactoryToDataField) {
                        if (lastTripIndex > tripIndexLastUsedRuntimeConfig) {
                            startTrip()
                            tripIndexLastUsedRuntimeConfig = tripIndexRuntimeConfig
                        } else {
                            LogUtility.e(TAG, "Trip has no new index")
                        }
                    } else {
                        LogUtility.e(TAG, "Trip has no factory")
                    }
                } else {
                    // A closed or missing trip record leads to a search for the trip form from the
                    // last row's function type, so the next trip's field id and form id are known.
                    findTripFormId(functionTypeId)
                    LogUtility.e(
                        TAG,
                        "Trip has no start value or Trip index has end value. Trip not stared."
                    )
                }
            }
            cursor?.close()
        } else {
            LogUtility.i(TAG, "Trip can't be started, Day not started or Trip is already started.")
        }

        // Checked again after the scan, so it also covers a missing cursor, a closed record, a
        // record without a factory, or an index already used.
        if (isDayStartedRuntimeConfig && !tripStateUtility.isTripStartedRuntimeConfig()) {
            LogUtility.w(TAG, "Trip not started, trying to fetch from server.")
            tryToFetchTripDetails()
        }
    }

    /**
     * Does nothing when the function type id is 0 or no form fields are returned. Otherwise only
     * the FormId of the first row is searched.
     */
    private fun findTripFormId(newTripFunctionId: Int) {

        LogUtility.i(TAG, "findTripFormId called with function id: $newTripFunctionId")

        var cursor: Cursor? = null
        if (newTripFunctionId != 0) {
            cursor = DataFieldDao.getFormFieldsByFunctionId(newTripFunctionId, db, TAG)
        }
        if (cursor != null && cursor.moveToFirst()) {
            findTripDataField(
                cursor.getInt(
                    cursor.getColumnIndexOrThrow("FormId")
                )
            )
        }
        cursor?.close()
    }

    // Searches the form, and the sub forms linked from its buttons, for the trip data field.
    private fun findTripDataField(formId: Int) {
        // Every type 30 field found overwrites the trip field id and form id, so the last match in
        // search order wins, including matches in linked sub forms.
        val cursor: Cursor? = DataFieldDao.getFormFields(formId, db, TAG)
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (cursor.getInt(cursor.getColumnIndexOrThrow("DataFieldTypeId")) == 30) {
                    LogUtility.i(TAG, "Trip data field is found in the form id: $formId")
                    tripDataFieldIdRuntimeConfig =
                        cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                    workDayFormIdRuntimeConfig = formId
                }
                if (cursor.getInt(cursor.getColumnIndexOrThrow("DataFieldTypeId")) == 13) {
                    val dataFieldId =
                        cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                    val keyValueString = DataFieldAttributeDao.getAttributes(null, dataFieldId, db,
                        TAG
                    )
                    if (keyValueString != null && keyValueString.moveToFirst()) {
                        do {
                            // Attribute key 12 gives, in Value, a form id that is searched
                            // recursively before the rest of this form's fields.
                            if (keyValueString.getInt(keyValueString.getColumnIndexOrThrow("DataFieldAttributeKey")) == 12) {
                                findTripDataField(
                                    keyValueString.getInt(keyValueString.getColumnIndexOrThrow("Value"))
                                )
                            }
                        } while (keyValueString.moveToNext())
                    }
                    keyValueString?.close()
                }
            } while (cursor.moveToNext())
        }
        cursor?.close()
    }

    /**
     * Returns whole minutes from the outer fence time to the inner fence time, truncated by
     * integer division, or 0 when either time is 0. For example, outer 60000 and inner 210000 give
     * 150000 ms, which is 2 minutes. The total is computed and logged before the zero check.
     */
    private fun calculateOuterFenceWaitingTime(): Int {
        val outerFenceTime: Long = tripStateUtility.getOuterFenceTimeRuntimeConfig()
        val innerFenceTime: Long = tripStateUtility.getInnerFenceTimeRuntimeConfig()
        val total = ((innerFenceTime - outerFenceTime) / 1000 / 60).toInt()
        LogUtility.i(
            TAG,
            "innerFenceTime: $innerFenceTime, outerFenceTime: $outerFenceTime, Total :$total"
        )
        return if (innerFenceTime == 0L || outerFenceTime == 0L) {
            0
        } else {
            total
        }
    }

    /**
     * Returns whole minutes from the inner fence time to the last inner fence time, or 0 if either
     * is 0. For example, inner 120000 and last inner 600000 give 480000 ms, which is 8 minutes.
     */
    private fun calculateInnerFenceTime(): Int {
        val lastInnerFenceTime: Long = tripStateUtility.getLastInnerFenceTimeRuntimeConfig()
        val innerFenceTime: Long = tripStateUtility.getInnerFenceTimeRuntimeConfig()
        LogUtility.i(
            TAG,
            "lastInnerFenceTime: $lastInnerFenceTime innerFenceTime: $innerFenceTime"
        )
        return if (innerFenceTime == 0L || lastInnerFenceTime == 0L) {
            LogUtility.i(TAG, "Either innerFenceTime or lastInnerFenceTime is 0, returning 0.")
            0
        } else {
            val totalInnerFenceTime = ((lastInnerFenceTime - innerFenceTime) / 1000 / 60).toInt()
            LogUtility.i(TAG, "Total inner fence time: $totalInnerFenceTime")
            totalInnerFenceTime
        }
    }

    /**
     * Read from runTimeConfig on every access; false when the key was never written.
     */
    val isDayStartedRuntimeConfig: Boolean
        get() = runTimeConfig.getBoolean("DayStarted", false)

    /**
     * Id of the trip data field written into new trip records; set by the trip scan and by the
     * form search.
     */
    private var tripDataFieldIdRuntimeConfig: Int
        get() = runTimeConfig.getInt("TripDataFieldId", 0)
        set(tripDataFieldId) {
            runTimeConfig.setInt("TripDataFieldId", tripDataFieldId)
        }
    /**
     * Empty when no day is bound; endDay compares its argument against this value.
     */
    val workOrderGuidRuntimeConfig: String
        get() = runTimeConfig.getString("DayWorkOrderId", "")

    private fun setWorkOrderGuidRuntimeConfig(workOrderGuid: String) {
        runTimeConfig.setString("DayWorkOrderId", workOrderGuid)
    }
    /**
     * Form id under which trip records are saved and looked up; only this class can change it.
     */
    var workDayFormIdRuntimeConfig: Int
        get() = runTimeConfig.getInt("WorkdayFormId", 0)
        private set(workDayFormId) {
            runTimeConfig.setInt("WorkdayFormId", workDayFormId)
        }

    /**
     * TripCount counts from 0 when the key is absent; it is reset at each day start and
     * incremented at each trip end.
     */
    private fun addTripCountRuntimeConfig() {
        val tripCount: Int = runTimeConfig.getInt("TripCount", 0)
        LogUtility.i(TAG, "Setting TripCount runtimeConfig: $tripCount")
        runTimeConfig.setInt("TripCount", tripCount + 1)
    }

    private fun resetTripCountRuntimeConfig() {
        runTimeConfig.setInt("TripCount", 0)
    }

    var functionTypeIdRuntimeConfig: Int
        get() = runTimeConfig.getInt("WorkdayFunctionTypeId", 0)
        private set(functionTypeId) {
            runTimeConfig.setInt("WorkdayFunctionTypeId", functionTypeId)
        }

    /**
     * Index of the current trip record. addTripStartDataToFunctionData sets it to the start time,
     * and the trip scan sets it to a stored IndexNo; unlike the other values, its setter is
     * public.
     */
    var tripIndexRuntimeConfig: Long
        get() = runTimeConfig.getLong("LastTripIndex", 0L)
        set(tripIndex) {
            LogUtility.i(TAG, "Setting LastTripIndex runtimeConfig: $tripIndex")
            runTimeConfig.setLong("LastTripIndex", tripIndex)
        }

    /**
     * Last trip index resumed by checkAndStartTrip. It only grows, so a later scan does not resume
     * the same record again.
     */
    private var tripIndexLastUsedRuntimeConfig: Long
        get() = runTimeConfig.getLong("LastTripUsedIndex", 0L)
        set(tripIndex) {
            LogUtility.i(TAG, "Setting LastTripUsedIndex runtimeConfig: $tripIndex")
            runTimeConfig.setLong("LastTripUsedIndex", tripIndex)
        }

    /**
     * Starts WorkOrderIntentService with no extras and does not wait for any result.
     */
    private fun tryToFetchTripDetails() {
        val workOrderIntent = Intent(context, WorkOrderIntentService::class.java)
        context.startService(workOrderIntent)
    }
}

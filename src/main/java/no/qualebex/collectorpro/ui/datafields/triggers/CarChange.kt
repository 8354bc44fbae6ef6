/*
 * Keeps a time-stamped car-change record for one form, driven by changes to a car field (type 21)
 * or a work-day button field (type 32). executeTrigger reads the form id and function details,
 * then closes the latest record, opens a new one, or does both, and finally queues a work-order
 * upload on an IO coroutine. Ending a record runs getPreviousDataArray, which also stores that
 * record's IndexNo in currentIndex. A new record built right after it is written with that same
 * currentIndex. editDataArray rebuilds dataPreview on every call, and createOrUpdateIndex receives
 * it next to the edited array.
 */
package no.qualebex.collectorpro.ui.datafields.triggers

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import no.qualebex.collectorpro.domain.dataupload.uploaders.UploadWorkOrder
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.utilities.TimeUtility
import no.qualebex.collectorpro.ui.datafields.fields.WorkDayButtons
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import no.qualebex.collectorpro.Config

class CarChange {
    private var dataPreview = ""
    /**
     * Stays 0 until getPreviousDataArray finds a row, so a record created without an earlier end
     * call is written with index 0.
     */
    private var currentIndex: Long = 0
    private var guid: String? = null
    private var carChangeSubFormId:Int = 0
    private var funcNameId = 0
    lateinit private var db: SQLiteDatabase
    private lateinit var runTimeConfig: RunTimeConfig
    
    companion object {
        private const val TAG = "CarChange"
    }

    /**
     * Event status, list of trigger settings(data values of the fields with the id) and a field that triggered the Action.
     * Expected trigger settings for this action:
     *    `{CarChangeFormId: 182624}`
     *
     */
    fun executeTrigger(triggerBundle: TriggerBundle, workOrderUploader: WorkOrderUploader) {
        LogUtility.i(TAG, "Trigger bundle: $triggerBundle, functionDetails: ${triggerBundle.functionDetails}")
        // db and runTimeConfig must be set before any helper below runs, because all of them read
        // these fields.
        db = DatabaseHelper.getInstance(triggerBundle.context).myWritableDatabase
        runTimeConfig = RunTimeConfig(triggerBundle.context, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        val context = triggerBundle.context
        // Without settings the trigger stops here, and no upload is queued.
        val settings = triggerBundle.settings ?: return
        try {
            // A missing key ends the trigger without changing records or queuing an upload.
            carChangeSubFormId = settings.getInt("CarChangeFormId")
            guid = triggerBundle.functionDetails.getString("guid")
            funcNameId = triggerBundle.functionDetails.getInt("funcNameId")
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }
        when (triggerBundle.field.dfTypeId) {
            21 -> {
                val isInspectionPaused = runTimeConfig.getBoolean("isInspectionPaused", false)
                val isDayStarted = runTimeConfig.getBoolean("DayStarted", false)
                // A new record is opened only when an earlier one was found and closed. The first
                // car chosen in a day therefore creates nothing.
                if (triggerBundle.field.valueForField != "" && !isInspectionPaused && isDayStarted){
                    if(endCurrentIndex()) createNewIndex()
                }
            }
            32 -> {
                if (triggerBundle.field.valueForField == WorkDayButtons.STATE_STARTED) {
                    createNewIndex()
                } else if (triggerBundle.field.valueForField == WorkDayButtons.STATE_PAUSED) {
                    endCurrentIndex()
                } else if (triggerBundle.field.valueForField == WorkDayButtons.STATE_RESUMED) {
                    createNewIndex()
                } else if (triggerBundle.field.valueForField == WorkDayButtons.STATE_STOPPED) {
                    endCurrentIndex()
                }
            }
        }
        // Runs once the field type has been checked, even when no branch matched or no record
        // changed.
        CoroutineScope(Dispatchers.IO + Job()).launch {
            workOrderUploader.actor.send(UploadWorkOrder(context, guid!!, false))
        }
    }
    
    private fun createNewIndex() {
        // Starts from one blank entry per field of the sub-form; editDataArray then fills in the
        // car and start time.
        var dataArray = getDataFieldArray(DataFieldDao.getFormFields(carChangeSubFormId, db, TAG))
        LogUtility.i(TAG, "createNewIndex() dataArray: $dataArray")
        dataArray = editDataArray(dataArray, true)
        
        FunctionDao.createOrUpdateIndex(dataArray, db, false, dataPreview, guid, funcNameId, carChangeSubFormId, currentIndex, TAG)
    }
    
    private fun endCurrentIndex(): Boolean {
        var dataArray = getPreviousDataArray()
        if (dataArray.length() > 0) {
            dataArray = editDataArray(dataArray, false)
            
            // The flag is true here and false in createNewIndex, the only difference between
            // ending and creating a record in this call.
            FunctionDao.createOrUpdateIndex(dataArray, db, true, dataPreview, guid, funcNameId, carChangeSubFormId, currentIndex, TAG)
            return true
        }
        return false
    }
    
    private fun editDataArray(dataArray: JSONArray, isNew: Boolean): JSONArray {
        // Reset so the preview describes only the array being edited now.
        dataPreview = ""
        val size = dataArray.length()
        for (i in 0 until size) {
            try {
                val obj: JSONObject = dataArray.getJSONObject(i)
                val dataFieldTypeId = obj.getInt("DataFieldTypeId")
                val value: String
                when (dataFieldTypeId) {
                    21,29 ->{
                        // Only a new record takes the car type from runtime config; an ending
                        // record keeps the car it was opened with.
                        if(isNew) obj.put("Value", runTimeConfig.getString("CarChangeTriggerCarType",""))
                        value = obj.getString("Value")
                        val splitValues = value.split(Config.VALUE_SEPARATOR)
                        // A value with fewer than six "#%#" segments adds nothing to the preview.
                        // Otherwise the sixth segment goes on its own line.
                        if (splitValues.size > 5) {
                            dataPreview = ("""
                                ${dataPreview}
                                ${splitValues[5]}
                                """.trimIndent())
                        }
                    }
                    17 ->{
                        val sdf = SimpleDateFormat(Config.DATETIME_FORMAT_ISO)
                        val currentDate = Date()
                        if (isNew) {
                            // Stored as "start," with an empty end part, which the else branch
                            // later fills.
                            obj.put("Value", sdf.format(currentDate) + ",")
                            dataPreview += TimeUtility.isoToDateConvertor(sdf.format(currentDate), Config.DATETIME_FORMAT_WITHOUT_SEC)
                        } else {
                            value = obj.getString("Value")
                            // Only the text before the first comma is kept as the start, so an old
                            // value "S,E1" becomes "S,E2" when the record ends again.
                            val splitValue = value.split(",")
                            val date = if (splitValue.isNotEmpty()) splitValue[0] else ""
                            obj.put("Value", date + "," + sdf.format(currentDate))
                            dataPreview += TimeUtility.isoToDateConvertor(date, Config.DATETIME_FORMAT_WITHOUT_SEC) + " - " + TimeUtility.isoToDateConvertor(
                                sdf.format(currentDate), Config.DATETIME_FORMAT_WITHOUT_SEC
                            )
                        }
                    }
                }
                dataArray.put(i, obj)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return dataArray
    }
    
    private fun getPreviousDataArray(): JSONArray {
        var cursor: Cursor? = null
        try {
            // Only the first row of the cursor is used.
            cursor = FunctionDao.getPreviousDataForFormIdByIndex(db, TAG, guid, carChangeSubFormId, true)
            if (cursor != null && cursor.moveToFirst()) {
                // Set before the Data column is parsed, so invalid JSON still leaves currentIndex
                // changed while an empty array is returned.
                currentIndex = cursor.getLong(cursor.getColumnIndexOrThrow("IndexNo"))
                val data = cursor.getString(cursor.getColumnIndexOrThrow("Data"))
                return JSONArray(data)
            }
        } catch (e: JSONException) {
            LogUtility.e(TAG, e)
        } finally {
            // Runs on the early return too, so the cursor is always closed.
            cursor?.close()
        }
        // An empty array tells endCurrentIndex that no record exists to close.
        return JSONArray()
        
    }
    
    private fun getDataFieldObject(dataFieldId: Int, dataFieldTypeId: Int): JSONObject {
        // Each field starts with an empty string Value; editDataArray fills it in only for field
        // types 17, 21 and 29.
        val str = "{\"DataFieldId\":$dataFieldId,\"DataFieldTypeId\":$dataFieldTypeId,\"Value\":\"\"}"
        return JSONObject(str)
    }
    
    private fun getDataFieldArray(cursor: Cursor?): JSONArray {
        val array = JSONArray()
        // The cursor must not be null, and this method closes it.
        if (cursor!!.moveToFirst()) {
            do {
                try {
                    array.put(
                        getDataFieldObject(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), cursor.getInt(
                            cursor.getColumnIndexOrThrow("DataFieldTypeId"))))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        return array
    }
    
}

/*
 * Downloads work orders, their function data and a list of deleted work orders from the server,
 * writes them into the local SQLite database, and then sends a local broadcast that reports the
 * outcome. checkAndDownloadWorkOrders is the only entry point: it creates the auth, network
 * manager and database handles and calls the three download steps in turn. Those steps share the
 * database, the auth session key, three error flags and the updated work order lists that
 * saveWorkOrder fills. Fetch times kept in RunTimeConfig make each request incremental and also
 * decide which statuses the server is asked to leave out.
 */
package no.qualebex.collectorpro.domain.datasync.workorder

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import no.qualebex.collectorpro.Config
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploadIntention
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.WorkOrderDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.model.sharedprefs.TripStateUtility
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.DownloadDeletedWorkOrdersRequestBodyDto
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.DownloadWorkOrdersRequestBodyDto
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.FunctionDataDto
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.FunctionDataService
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.WorkOrderDto
import no.qualebex.collectorpro.domain.network.urlconnection.NetworkManager
import no.qualebex.collectorpro.domain.utilities.StatusUtility
import no.qualebex.collectorpro.domain.workday.GpsTrailService
import no.qualebex.collectorpro.domain.workday.TripLocationService

import org.json.JSONException

class WorkOrderDownloadHelper(
    private val context: Context,
    private val statusUploader: StatusUploader,
    internal val functionDataService: FunctionDataService
) {
    /**
     * Titles of every work order saved by the latest successful downloadWorkOrders call, in
     * response order. It is null until that call first succeeds and is replaced with a fresh list
     * on each success.
     */
    private var updatedWorkOrders: ArrayList<String>? = null
    /**
     * Holds the uniqueId of each saved work order, at the same positions as updatedWorkOrders.
     */
    var updatedWorkOrdersGuid: ArrayList<String>? = null
    /**
     * Set only by checkAndDownloadWorkOrders. Any other method that reaches it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var database: SQLiteDatabase
    private var networkManager: NetworkManager? = null
    /**
     * All three flags start true, so a flag turns false only when its step actually ran and
     * accepted a response. Without a connection, isWOError and isDVError keep whatever values an
     * earlier run left.
     */
    private var isWOError = true
    private var isDVError = true
    private var isConError = true
    /**
     * Assigned at the start of checkAndDownloadWorkOrders. All three request builders read its
     * session key.
     */
    internal lateinit var auth: Auth

    /**
     * Runs on the IO dispatcher and returns true when at least one work order was saved during
     * this run.
     */
    suspend fun checkAndDownloadWorkOrders() = withContext(Dispatchers.IO) {
        networkManager = NetworkManager(context)
        auth = Auth(context)
        database = DatabaseHelper.getInstance(context).myWritableDatabase

        // Download data if connected
        var hasUpdatedWorkOrders = false
        // Work orders are saved before their function data, and the deletion check runs last so it
        // sees the ids just stored. Without a connection only the connectivity error flag is set; on
        // a fresh instance all three stay true.
        if (Connectivity(context).isConnected()) {
            isConError = false
            hasUpdatedWorkOrders = downloadWorkOrders()
            downloadWorkOrderData()
            checkDeletedOrReassignWorkOrders()
        } else {
            isConError = true
        }

        // Broadcast WorkOrderDownloadHelper finished
        val broadcastIntent = Intent()
        broadcastIntent.action = "com.qualebex.intent.action.WORKORDER_PROCESSED"
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT)
        // Success needs the connection, the work order step and the data step all to have passed.
        // The deletion check does not touch any flag, so its failure never shows up here.
        broadcastIntent.putExtra("success", !(isWOError || isDVError || isConError))

        // Only the first matching error is reported, with connectivity ranked above work orders
        // and work orders above default values. A successful run adds no "type" extra at all.
        when {
            isConError -> {
                broadcastIntent.putExtra("type", ERROR_CONNECTIVITY)
            }
            isWOError -> {
                broadcastIntent.putExtra("type", ERROR_WORK_ORDER)
            }
            isDVError -> {
                broadcastIntent.putExtra("type", ERROR_DEFAULT_VALUES)
            }
        }
        broadcastIntent.putExtra("hasUpdatedWorkOrders", hasUpdatedWorkOrders)
        if (hasUpdatedWorkOrders) {
            // When hasUpdatedWorkOrders is true, downloadWorkOrders has just replaced this list
            // and added at least one title to it.
            broadcastIntent.putStringArrayListExtra("updatedWorkOrders", updatedWorkOrders)
        }
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(broadcastIntent)
        return@withContext hasUpdatedWorkOrders
    }

    /**
     * Asks for function data changed since the WoDataLastFetchTime setting. The excluded statuses
     * are chosen with selector 2, which reads that same setting.
     */
    private suspend fun downloadWorkOrderData() = withContext(Dispatchers.IO) {
        val dto = RetrofitNetworkManager.performRequest(
            TAG, Connectivity(context), false
        ) {
            val requestDto = DownloadWorkOrdersRequestBodyDto(
                auth.sesKey,
                getLastWoDataFetchTime(),
                getUnwantedWorkOrderStatuses(
                    2
                )
            )
            val response = functionDataService.downloadWorkOrderData(requestDto)
            // The block yields body.data only when a body exists and validateResponse accepts the
            // code and status. Otherwise it yields null, and the step is then marked as failed.
            response.body()?.let { body ->
                if (RetrofitNetworkManager.validateResponse(
                        auth, TAG, response.code(), body.responseStatus, response.raw()
                    )
                ) {
                    body.data
                } else null
            }
        }
        if (dto != null) {
            isDVError = false
            // All records are written in a single transaction. An exception other than
            // JSONException escapes saveWorkOrderData, so endTransaction runs without success and
            // every row from this response is rolled back.
            database.beginTransaction()
            try {
                dto.functionData.forEach(::saveWorkOrderData)
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }

            // The timestamp moves forward only when records arrived, so an empty response asks
            // again from the same point next time.
            if (!dto.functionData.isNullOrEmpty()) {
                updateWoDataFetchTime(dto.lastModifiedDate)
            }
        } else {
            isDVError = true
        }
    }

    /**
     * Mirrors downloadWorkOrderData but uses WoLastFetchTime and selector 1. It also records local
     * statuses and may stop a running trip.
     */
    private suspend fun downloadWorkOrders() = withContext(Dispatchers.IO) {
        var hasUpdatedWorkOrders = false
        val dto = RetrofitNetworkManager.performRequest(
            TAG, Connectivity(context), false
        ) {
            val requestDto = DownloadWorkOrdersRequestBodyDto(
                auth.sesKey,
                getLastWOFetchTime(),
                getUnwantedWorkOrderStatuses(
                    1
                )
            )
            val response = functionDataService.downloadWorkOrders(requestDto)
            response.body()?.let { body ->
                if (RetrofitNetworkManager.validateResponse(
                        auth, TAG, response.code(), body.responseStatus, response.raw()
                    )
                ) {
                    body.data
                } else null
            }
        }
        if (dto == null) isWOError = true else {
            isWOError = false
            // New lists for each accepted response, so the broadcast lists only work orders from
            // this run.
            updatedWorkOrders = ArrayList()
            updatedWorkOrdersGuid = ArrayList()
            database.beginTransaction()
            try {
            val runTimeConfig = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME)
            val runningTrailId =
                runTimeConfig.getString("RunningInspectionGuid", "")
            val isTrailRunning = runTimeConfig.getBoolean("isInspectionRunning", false)
            dto.workOrders.forEach { workOrder ->
                saveWorkOrder(workOrder)
                // Any server status with an id below ACCEPTED is stored locally as DOWNLOADED with
                // the downloaded label. Statuses at ACCEPTED or above are kept as the server sent
                // them.
                if (workOrder.status < Config.Status.ACCEPTED.id)
                    StatusUtility.setStatusWithoutUploading(
                        context,
                        workOrder.uniqueId,
                        Config.Status.DOWNLOADED.id,
                        context.getString(R.string.downloaded),
                        3,
                        false,
                        false,
                        TAG
                    )
                else
                    StatusUtility.setStatusWithoutUploading(
                        context,
                        workOrder.uniqueId,
                        workOrder.status, null,
                        3, false, true, TAG
                    )
                // Set for each work order in the response, so a single returned order is enough to
                // trigger the status upload and the fetch time update.
                hasUpdatedWorkOrders = true

                // A running inspection for this work order must have the day started status
                if (workOrder.uniqueId == runningTrailId && isTrailRunning) {
                    val currentStatus =
                        FunctionDao.getDayStartedStatus(
                            workOrder.functionId,
                            database,
                            TAG
                        )
                    // Example: if the running inspection's guid matches this work order and the
                    // server status differs from the function's day started status, or the
                    // function has none, the trip and GPS trail are stopped and the day state is
                    // cleared.
                    if (currentStatus == null || workOrder.status != currentStatus) {
                        LogUtility.w(
                            TAG,
                            "Found running trail for work order with UniqueId: "
                                    + workOrder.uniqueId
                                    + " without started status. Stopping services and resetting trip data"
                        )
                        // Stop services
                        TripLocationService.stopTrip(context)
                        GpsTrailService.stopGpsTrail(context)
                        // Trip informations can be reseted
                        TripStateUtility(runTimeConfig, TAG).resetTripState()
                        runTimeConfig.setBoolean("DayStarted", false)
                        runTimeConfig.setBoolean("HAS_NO_PAVER", false)
                        runTimeConfig.setString("DayWorkOrderId", "")
                    }
                }
            }
            database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            // Uploading and saving the fetch time are skipped when the response held no work
            // orders, so the old timestamp stays in use.
            if (hasUpdatedWorkOrders) {
                // Upload all unuploaded updates
                statusUploader.actor.send(StatusUploadIntention.UploadAllStatuses(context))

                // Save FetchTime
                updateWorkOrderFetchTime(dto.lastModifiedDate)
            }
        }
        return@withContext hasUpdatedWorkOrders
    }

    /**
     * Sends every local _id to the server and removes each work order the server reports as
     * deleted, looked up by its guid. It runs outside a transaction, and a failed request leaves
     * the local data unchanged.
     */
    private suspend fun checkDeletedOrReassignWorkOrders() = withContext(Dispatchers.IO) {
        val allWorkOrders = mutableListOf<Int>()
        val cursor = WorkOrderDao.getAllWorkOrders(database)
        cursor?.let {
            if (it.moveToFirst()) {
                do {
                    val id = it.getInt(it.getColumnIndexOrThrow("_id"))
                    allWorkOrders.add(id)
                } while (it.moveToNext())
            }
        }
        cursor?.close()

        val dto = RetrofitNetworkManager.performRequest(
            TAG, Connectivity(context), false
        ) {
            val requestDto = DownloadDeletedWorkOrdersRequestBodyDto(
                auth.sesKey, allWorkOrders
            )
            val response = functionDataService.downloadDeletedWorkOrders(requestDto)
            response.body()?.let { body ->
                if (RetrofitNetworkManager.validateResponse(
                        auth, TAG, response.code(), body.responseStatus, response.raw()
                    )
                ) {
                    body.data
                } else null
            }
        }
        dto?.let {
            for (workOrder in it.deletedData) {
                WorkOrderDao.removeWorkOrder(database, workOrder.guid)
            }
        }
    }

    /**
     * Selector 1 reads the work order fetch time and selector 2 the function data fetch time. Any
     * other value counts as never fetched.
     */
    internal fun getUnwantedWorkOrderStatuses(function: Int): List<Int> {
        // The excluded statuses depend on whether this data was fetched before
        val runTimeConfig = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        val woLastFetchTime = when (function) {
            1 -> runTimeConfig.getString(
                "WoLastFetchTime",
                ""
            )
            2 -> runTimeConfig.getString(
                "WoDataLastFetchTime",
                ""
            )
            else -> ""
        }
        // On the first fetch, with no stored time, the list holds -1 and the rejected, cancelled,
        // finished and deleted statuses, so only open orders come down. Later fetches instead
        // exclude accepted, downloaded, read, rejected and seen.
        return if (woLastFetchTime == "") mutableListOf(
            -1,
            Config.Status.REJECTED.id,
            Config.Status.CANCEL.id,
            Config.Status.FINISH.id,
            Config.Status.DELETED.id
        ) else {
            mutableListOf(
                Config.Status.ACCEPTED.id,
                Config.Status.DOWNLOADED.id,
                Config.Status.READ.id,
                Config.Status.REJECTED.id,
                Config.Status.SEEN.id
            )
        }
    }

    /**
     * An empty server date leaves the stored time as it was.
     */
    private fun updateWorkOrderFetchTime(serverDate: String) {
        val runTimeConfig = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        if (serverDate != "") runTimeConfig.setString("WoLastFetchTime", serverDate)
    }

    private fun updateWoDataFetchTime(serverDate: String) {
        val runTimeConfig = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        if (serverDate != "") runTimeConfig.setString("WoDataLastFetchTime", serverDate)
    }

    internal fun getLastWOFetchTime(): String {
        val runTimeConfig = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        var lastTime = runTimeConfig.getString("WoLastFetchTime", "")
        // With nothing stored, the epoch is formatted in the device's default time zone. For
        // example, at UTC+1 the result is 1970-01-01T01:00:00.000, which requests everything.
        if (lastTime == "") lastTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(
            Date(0)
        )
        return lastTime
    }

    internal fun getLastWoDataFetchTime(): String {
        val runTimeConfig = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        var lastTime = runTimeConfig.getString("WoDataLastFetchTime", "")
        // Uses the same epoch fallback as getLastWOFetchTime, but for the function data fetch
        // time.
        if (lastTime == "") lastTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(
            Date(0)
        )
        return lastTime
    }

    /**
     * Needs both update lists to be non-null, which downloadWorkOrders ensures before calling. The
     * modified date falls back to the created date when it is empty. The assigned users, preview
     * and files are stored as JSON text.
     */
    private fun saveWorkOrder(workOrderDto: WorkOrderDto) {
        updatedWorkOrders!!.add(workOrderDto.title)
        updatedWorkOrdersGuid!!.add(workOrderDto.uniqueId)

        val gson = Gson()
        WorkOrderDao.upsertWorkOrderRecord(
            database,
            workOrderDto.id,
            workOrderDto.title,
            workOrderDto.description ?: "",
            workOrderDto.status,
            workOrderDto.estimatedStartDate,
            workOrderDto.estimatedEndDate,
            if (workOrderDto.modifiedDate.isNotEmpty()) workOrderDto.modifiedDate
            else workOrderDto.createdDate,
            workOrderDto.createdDate,
            gson.toJson(workOrderDto.assignedUserIds),
            workOrderDto.uniqueId,
            workOrderDto.functionId,
            workOrderDto.projectId,
            gson.toJson(workOrderDto.preview),
            gson.toJson(workOrderDto.functionDataFiles)
        )
    }

    /**
     * Upserts each entry of the record's data set. A JSONException skips the remaining entries of
     * this record only; it is logged, and later records still get saved.
     */
    private fun saveWorkOrderData(functionDataDto: FunctionDataDto) {
        try {
            functionDataDto.dataSet.forEach { data ->
                FunctionDao.upsertWorkOrderFunctionData(
                    database,
                    functionDataDto.guid,
                    functionDataDto.functionId,
                    data.formId,
                    data.index,
                    data.priority,
                    data.dataFieldData,
                    data.preview
                )
            }
        } catch (e: JSONException) {
            LogUtility.e(TAG, e)
        }
    }

    /**
     * The ERROR_ values are sent as the broadcast's "type" extra.
     */
    companion object {
        private const val TAG = "WorkOrderDownloadHelper"
        private const val ERROR_WORK_ORDER = 0
        private const val ERROR_DEFAULT_VALUES = 1
        private const val ERROR_CONNECTIVITY = 2
    }
}

package no.qualebex.collectorpro.domain.dataupload.uploaders

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor

import no.qualebex.collectorpro.domain.dataupload.DataUploadHelper
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.QueueDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.WorkOrderDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.FunctionDataRequestBodyDto
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.FunctionDataService
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.SaveWorkOrderDataDto
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.SaveWorkOrderDto
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.SaveWorkOrderRequestBodyDto

import retrofit2.Response

/**
 * This constructor is normally called by Dagger dependency injection.
 * Class to do workorder uploads.
 * @param functionDataService An instance of the Retrofit Web service.
 * @param gpsFileUploader An instance of the GpsFileUploader class.
 * @param imageFileUploader An instance of the ImageFileUploader class.
 * @param attachmentFileUploader An instance of the AttachmentFileUploader class.
 * @param signatureFileUploader An instance of the SignatureFileUploader class.
 */
@Singleton
class WorkOrderUploader @Inject constructor(
    private val functionDataService: FunctionDataService,
    private val gpsFileUploader: GpsFileUploader,
    private val imageFileUploader: ImageFileUploader,
    private val attachmentFileUploader: AttachmentFileUploader,
    private val signatureFileUploader: SignatureFileUploader
) {
    /**
     * Use this actor to queue workorder uploads.
     */
    val actor: SendChannel<UploadWorkOrder> = CoroutineScope(Dispatchers.IO).actor<UploadWorkOrder> {
        // Messages are taken one at a time, so uploads sent to the actor never overlap. Each one
        // passes a null queue ID, so every message adds its own queue record.
        for (msg in channel) {
            uploadWorkOrder(msg.context, msg.guid, msg.updateWorkOrderList, null)
        }
    }

    /**
     * Stores the formid, indexno, and SaveTime of a function of a work order that
     * has not been uploaded yet.
     */
    private data class WorkOrderFunctionIdentifier(val savedTime: String, val formId: Int,
        val index: Long)

    companion object {
        // Used in log messages
        private const val TAG = "WorkOrderUploader"

        /**
         * True while a workorder upload is running. False if not.
         */
        var isRunningRequest = false
    }

    /**
     * Upload the given workorder along with all its functions.
     * @param ctx The application context.
     * @param guid The GUID of the workorder to upload. The workorder, and all functions associated
     * with that workorder, will be uploaded.
     * @param updateWorkOrderList True if the function will update the work order list
     * when upload finishes.
     * @param queueIdParam The ID of an existing item in the queue database, or null to add a new
     * record to the queue.
     */
    suspend fun uploadWorkOrder(ctx: Context, guid: String, updateWorkOrderList: Boolean, queueIdParam: Long?) {
        withContext(Dispatchers.IO) {
            // This shared flag is set for the whole upload. The finally block clears it even when
            // the upload throws or the coroutine is cancelled.
            isRunningRequest = true
            try {
                val db = DatabaseHelper.getInstance(ctx).getMyWritableDatabase()
                val auth = Auth(ctx)

                val uploadHelper = DataUploadHelper(ctx)

                // First, get or add a queue record for this upload.
                val actualQueueId = queueIdParam ?: QueueDao.add(QueueDao.QMODE_POST, QueueDao.QTYPE_WODATA, guid, null, db, TAG)

                doWorkOrderUpload(ctx, guid, uploadHelper, actualQueueId, auth, db)

                // This is reached whenever doWorkOrderUpload returns without throwing. That covers
                // a recorded queue error as well as a successful upload, so listeners cannot tell
                // the two apart from this broadcast.
                if (updateWorkOrderList) {
                    val intent = Intent()
                    intent.action = "com.qualebex.intent.action.WORKORDER_SAVED"
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    LocalBroadcastManager.getInstance(ctx.applicationContext).sendBroadcast(intent)
                }
            } finally {
                // Cleanup.
                isRunningRequest = false
            }
        }
    }

    /**
     * This is the actual workorder upload code, as described in uploadWorkOrder().
     * @param guid The GUID of the workorder to upload.
     * @param dataHelper The DataUploadHelper.
     */
    private suspend fun doWorkOrderUpload(ctx: Context, guid: String,
        dataHelper: DataUploadHelper, queueId: Long, auth: Auth,
        db: SQLiteDatabase) = withContext(Dispatchers.IO) {
        var workOrderCursor: Cursor? = null
        var error: String = "Work order upload failed"

        LogUtility.i(TAG, "doWorkOrderUpload >> Guid: $guid")

        try {
        // Get workorder data
        workOrderCursor = WorkOrderDao.getWorkOrder(guid, db, TAG)
        // A null cursor and an empty result are handled the same way. The queue record gets an
        // error and no request is sent.
        if (workOrderCursor == null || workOrderCursor.moveToFirst() == false) {
            // If no workorder data is found, record an error in the queue
            QueueDao.setError(queueId, "$TAG: No work order data found.", db)
        } else {
            // Get functions
            val functionCursor: Cursor? = FunctionDao.getDataNotUploaded(guid, db, TAG)
            // Only the functions collected here are marked as uploaded after success. Rows saved
            // after this query stay pending for a later upload.
            val workOrderFunctions = ArrayList<WorkOrderFunctionIdentifier>()

            // Populate the work order functions array.
            if (functionCursor != null && functionCursor.moveToFirst()) {
                // moveToFirst has already positioned the cursor, so the do/while reads the first
                // row before advancing.
                do {
                    val savedTime: String = functionCursor.getString(
                        functionCursor.getColumnIndexOrThrow(
                            "SaveTime"
                        )
                    )
                    val formId = functionCursor.getInt(functionCursor.getColumnIndexOrThrow(
                        "Formid"))
                    val indexNo = functionCursor.getLong(functionCursor.getColumnIndexOrThrow(
                        "IndexNo"))
                    workOrderFunctions.add(
                        WorkOrderFunctionIdentifier(
                            savedTime,
                            formId, indexNo
                        )
                    )
                } while (functionCursor.moveToNext())

                // Rewinds the cursor so prepData starts from the first row again. A null or empty
                // cursor is still passed to prepData unchanged.
                functionCursor.moveToFirst()
            }

            // Parameters for the request
            val sesKey: String = auth.sesKey
            // Only the first row of the work order cursor is read. Any further rows for the same
            // GUID are ignored.
            val uniqueId: String? = workOrderCursor.getString(
                workOrderCursor.getColumnIndexOrThrow(
                    "UniqueId")
            )
            val functionTypeId: Int = workOrderCursor.getInt(
                workOrderCursor.getColumnIndexOrThrow(
                    "FunctionTypeId")
            )
            val title: String? = workOrderCursor.getString(
                workOrderCursor.getColumnIndexOrThrow(
                    "Title")
            )
            val description: String? = workOrderCursor.getString(
                workOrderCursor.getColumnIndexOrThrow(
                    "Description")
            )
            val estimatedStartDate: String? = workOrderCursor.getString(
                workOrderCursor.getColumnIndexOrThrow(
                    "EstimatedStartDate")
            )
            val estimatedEndDate: String? = workOrderCursor.getString(
                workOrderCursor.getColumnIndexOrThrow(
                    "EstimatedEndDate")
            )
            val createdDate: String? = workOrderCursor.getString(
                workOrderCursor.getColumnIndexOrThrow(
                    "CreatedDate")
            )
            val projectName: String? = workOrderCursor.getString(
                workOrderCursor.getColumnIndexOrThrow(
                    "Project")
            )

            // Data sets of the functions not uploaded yet
            val saveWorkOrderDataDataSet =
                dataHelper.prepData(functionCursor, gpsFileUploader, imageFileUploader,
                    attachmentFileUploader, signatureFileUploader)

            // Build the data object for the call
            val workOrderRequestBody = FunctionDataRequestBodyDto(
                uniqueId, functionTypeId, 3, title, description, estimatedStartDate,
                estimatedEndDate, createdDate, null, projectName, saveWorkOrderDataDataSet
            )

            // Build the request body
            val functionDataRequestBody = SaveWorkOrderRequestBodyDto(sesKey, listOf(workOrderRequestBody))

            // This is passed to performRequest for its network check.
            val connectivity = Connectivity(ctx)

            // This will return non-null if success.
            val retData = RetrofitNetworkManager.performRequest(TAG, connectivity, false) {
                // A null body or a failed validateResponse leaves the result null. That is treated
                // as a failed upload.
                val response: Response<SaveWorkOrderDto> = functionDataService
                    .saveWorkOrder(
                        functionDataRequestBody
                    )
                var result: SaveWorkOrderDataDto? = null
                val body = response.body()
                if (body != null) {
                    if (RetrofitNetworkManager.validateResponse(
                            auth, TAG,
                            response.code(), body.responseStatus, response.raw()
                        )
                    ) {
                        result = body.data
                        // The server message replaces the default error text only after validation
                        // passes. A null message keeps the previous text.
                        error = body.message?.let { it } ?: error
                    }
                }
                result
            }

            // Handle response
            // If we were successful, update the appropriate tables
            if (retData != null) {
                // The queue is marked done before the per-function updates. If one of those
                // updates throws, the queue already shows success while some functions stay not
                // uploaded.
                QueueDao.uploadDone(queueId, db)
                for (workOrderFunction in workOrderFunctions) {
                    // Each function row is matched by work order GUID, form ID, index and save
                    // time. A row re-saved with a new SaveTime after the query is therefore not
                    // marked.
                    FunctionDao.setDataUploaded(
                        guid, workOrderFunction.formId,
                        workOrderFunction.index, workOrderFunction.savedTime,
                        db
                    )
                }

                // The ID returned by the server is stored on the local work order, found by its
                // GUID.
                WorkOrderDao.updateWoIdForWorkOrder(retData.id, guid, db)
            } else {
                // Not a successful upload. Record the error message in the queue.
                QueueDao.setError(queueId, "$TAG: $error", db)
            }
        }

        } finally {
        // Cursor cleanup.
        workOrderCursor?.close()
        }
    }
}

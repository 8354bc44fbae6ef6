/*
 * Uploads one locally stored registration to the server and records the outcome in the local
 * upload queue. Work arrives either as UploadRegistration messages sent to the actor, which
 * handles them one after another on the IO dispatcher, or through direct calls to
 * uploadRegistration with an existing queue id. The upload reads the not-yet-uploaded row, has
 * DataUploadHelper.prepData build its payload using the four file uploaders, and sends it through
 * RetrofitNetworkManager. The queue item is then marked done, marked failed or removed, and a
 * companion flag is raised for the duration of each upload.
 */
package no.qualebex.collectorpro.domain.dataupload.uploaders

import android.content.Context
import android.database.Cursor
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.withContext
import no.qualebex.collectorpro.domain.dataupload.DataUploadHelper
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.QueueDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.FunctionDataRequestBodyDto
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.FunctionDataService
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.SaveWorkOrderDataDto
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.SaveWorkOrderRequestBodyDto

@Singleton
class RegistrationUploader @Inject constructor(
    private val functionDataService: FunctionDataService,
    private val gpsFileUploader: GpsFileUploader,
    private val imageFileUploader: ImageFileUploader,
    private val attachmentFileUploader: AttachmentFileUploader,
    private val signatureFileUploader: SignatureFileUploader
) {

    // Processes queued registrations one at a time
    @ObsoleteCoroutinesApi
    val actor: SendChannel<UploadRegistration> =
        CoroutineScope(Dispatchers.IO).actor {
            // The loop waits for each upload to finish before taking the next message, so uploads
            // sent through the actor never overlap. Passing null as the queue id adds a new queue
            // entry for every message.
            for (msg in channel) {
                uploadRegistration(msg.context, msg.guid, null)
            }
        }

    /**
     * When queueIdParam is null, a new POST entry of type QTYPE_REGDATA is added for guid; a
     * non-null value reuses that existing queue entry instead.
     */
    suspend fun uploadRegistration(ctx: Context, guid: String, queueIdParam: Long?) {
        withContext(Dispatchers.IO) {
            // The flag is set before any work and cleared in the finally block, so it is reset
            // even when reading or uploading throws.
            setRunningRequest(true)
            var cursor: Cursor? = null
            try {
                val db = DatabaseHelper.getInstance(ctx).myWritableDatabase
                val auth = Auth(ctx)
                val dataUploadHelper = DataUploadHelper(ctx)
                val queueId = queueIdParam ?: QueueDao.add(QueueDao.QMODE_POST, QueueDao.QTYPE_REGDATA, guid, null, db, TAG)

                // Find the Registration data
                cursor = FunctionDao.getDataNotUploaded(guid, db, TAG)
                // Only the first returned row is used. A null or empty cursor means nothing is
                // left to send, so the queue entry is removed rather than marked as failed.
                if (cursor != null && cursor.moveToFirst()) {

                    // Prepare data for upload and include files for upload
                    val sesKey = auth.sesKey
                    val fId = cursor.getString(cursor.getColumnIndexOrThrow("Guid"))
                    val fTypeId = cursor.getInt(cursor.getColumnIndexOrThrow("FunctionTypeId"))
                    val fType: Int = cursor.getInt(cursor.getColumnIndexOrThrow("FunctionType"))
                    val fStart = cursor.getString(cursor.getColumnIndexOrThrow("Start"))
                    val fEnd = cursor.getString(cursor.getColumnIndexOrThrow("End"))
                    val fSaveTime = cursor.getString(cursor.getColumnIndexOrThrow("SaveTime"))
                    val fInspection = cursor.getString(cursor.getColumnIndexOrThrow("Inspection"))
                    val fProject = cursor.getString(cursor.getColumnIndexOrThrow("Project"))

                    // prepData receives the cursor while it is still on the first row.
                    val dataToUpload = dataUploadHelper.prepData(cursor,
                        gpsFileUploader, imageFileUploader, attachmentFileUploader, signatureFileUploader)

                    val functionDataRequestBodyDto = FunctionDataRequestBodyDto(fId, fTypeId, fType, null, null, fStart, fEnd, fSaveTime, fInspection, fProject, dataToUpload)
                    val saveWorkOrderRequestBodyDto = SaveWorkOrderRequestBodyDto(sesKey, listOf(functionDataRequestBodyDto))

                    // This default is kept unless the server returns a body that passes validation
                    // and carries a message.
                    var errorMessage = "Registration upload failed"

                    val connectivity = Connectivity(ctx)

                    // The block returns null when the body is missing or validation fails, so a
                    // null result here is treated as failure.
                    val response = RetrofitNetworkManager.performRequest("RegistrationUploader", connectivity, false) {
                        var r: SaveWorkOrderDataDto? = null
                        val response = functionDataService.saveWorkOrder(saveWorkOrderRequestBodyDto)
                        val responseBody = response.body()
                        if (responseBody != null) {
                            if (RetrofitNetworkManager.validateResponse(
                                    auth,
                                    "RegistrationUploader",
                                    response.code(),
                                    responseBody.responseStatus,
                                    response.raw()
                                )
                            ) {
                                r = responseBody.data
                                responseBody.message?.let { errorMessage = it }
                            }
                        }
                        r
                    }

                    // Success is decided only by the returned data being non-null; the queue entry
                    // is closed first and then the registration row is flagged as uploaded by its
                    // guid.
                    if (response != null) {
                        // Success, mark as upload done, and data as upload done
                        QueueDao.uploadDone(queueId, db)
                        FunctionDao.setDataUploaded(guid, db)
                    }
                    else
                    {
                        // Failure, mark the queue item as failed.
                        QueueDao.setError(queueId, "$TAG: $errorMessage", db)
                    }

                } else {
                    LogUtility.w(TAG, "No data found in the reg table, removing from the queue.")
                    QueueDao.removeFromQueue(queueId, db, TAG)
                }
            } finally {
                // The cursor is closed on every path, including when an exception is thrown.
                cursor?.close()
                setRunningRequest(false)
            }
        }
    }

    companion object {

        private const val TAG = "RegistrationUploader"

        /**
         * Lives in the companion, so one value is shared by the whole class and read through
         * isRunningRequest.
         */
        private var runningRequest = false

        fun isRunningRequest(): Boolean {
            return runningRequest
        }

        fun setRunningRequest(running: Boolean) {
            runningRequest = running
        }
    }
}

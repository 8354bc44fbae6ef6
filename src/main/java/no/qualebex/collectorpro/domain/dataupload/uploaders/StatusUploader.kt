/*
 * Uploads locally stored statuses that are not yet marked as uploaded, either for one work order
 * or for all of them, and records each attempt as an entry in a database queue. Requests arrive
 * through the actor channel, which runs them one after another, or through direct calls to the two
 * public suspend functions, which can reuse an existing queue id. Both public functions get the
 * pending rows as a StatusDao cursor and hand it to doStatusUpload. doStatusUpload builds one
 * request body from every row, sends it, and marks the queue entry done or failed. The companion
 * flag isRunningRequest is raised while either public function runs.
 */
package no.qualebex.collectorpro.domain.dataupload.uploaders

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.withContext

import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.QueueDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.StatusDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.FunctionDataService
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.StatusDataRequestBodyDto
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.UploadStatusRequestBodyDto

import org.json.JSONException

/**
 * Marked as a singleton for injection, so callers sharing that component share one actor and one
 * channel.
 */
@Singleton
class StatusUploader
    @Inject
    constructor(
        private val functionDataService: FunctionDataService,
        private val statusImageUploader: StatusImageUploader,
    ) {
        // Handles upload intentions one at a time, in the order they were sent
        @OptIn(ObsoleteCoroutinesApi::class)
        val actor: SendChannel<StatusUploadIntention> =
            CoroutineScope(Dispatchers.IO).actor<StatusUploadIntention> {
                // The loop ends only when the channel is closed. Each intention passes a null
                // queue id, so a fresh queue entry is created for it.
                for (intention in channel) {
                    when (intention) {
                        is StatusUploadIntention.UploadStatusForWorkOrder -> {
                            uploadStatusAndStatusImages(intention.context, intention.guid, null)
                        }
                        is StatusUploadIntention.UploadAllStatuses -> {
                            uploadAllStatuses(intention.context, null)
                        }
                    }
                }
            }

        // Uploads a work order's pending statuses and then its status images. Pass a queue id to
        // reuse an existing queue entry, or null to add a new QTYPE_STATUS_AND_STATUS_IMAGES entry
        // keyed by guid.
        suspend fun uploadStatusAndStatusImages(
            ctx: Context,
            guid: String?,
            queueIdParam: Long?,
        ) = withContext(Dispatchers.IO) {
            // The flag lives in the companion object, so every caller can see it, and the finally
            // block clears it even when the upload throws.
            isRunningRequest = true
            try {
                val db = DatabaseHelper.getInstance(ctx).myWritableDatabase
                val auth = Auth(ctx)
                val queueId =
                    if (queueIdParam == null) {
                        QueueDao.add(
                            QueueDao.QMODE_POST,
                            QueueDao.QTYPE_STATUS_AND_STATUS_IMAGES,
                            guid,
                            null,
                            db,
                            "StatusUploader",
                        )
                    } else {
                        queueIdParam
                    }
                // From here on doStatusUpload owns the cursor and closes it in its finally block.
                val cursor = StatusDao.getNotUploadedStatusForWorkOrder(db, guid, "StatusUploader")
                doStatusUpload(ctx, queueId, db, auth, cursor)
                // Runs once doStatusUpload returns, whether the statuses were uploaded or an error
                // was stored on the queue entry. It is skipped if doStatusUpload throws.
                statusImageUploader.uploadStatusImageFile(ctx, guid)
            } finally {
                isRunningRequest = false
            }
        }

        // Same flow as the work order variant, but it covers statuses of all work orders. It uses
        // a QTYPE_ALL_STATUSES queue entry with no guid and uploads no images.
        suspend fun uploadAllStatuses(
            ctx: Context,
            queueIdParam: Long?,
        ) = withContext(Dispatchers.IO) {
            isRunningRequest = true
            try {
                val db = DatabaseHelper.getInstance(ctx).myWritableDatabase
                val auth = Auth(ctx)
                val queueId: Long =
                    if (queueIdParam == null) {
                        QueueDao.add(
                            QueueDao.QMODE_POST,
                            QueueDao.QTYPE_ALL_STATUSES,
                            null,
                            null,
                            db,
                            "StatusUploader",
                        )
                    } else {
                        queueIdParam
                    }
                val cursor = StatusDao.getAllStatusesNotUploaded(db, "StatusUploader")
                doStatusUpload(ctx, queueId, db, auth, cursor)
            } finally {
                isRunningRequest = false
            }
        }

        private suspend fun doStatusUpload(
            ctx: Context,
            queueId: Long,
            db: SQLiteDatabase,
            auth: Auth,
            statusCursor: Cursor?,
        ) = withContext(Dispatchers.IO) {
            try {
            // A null or empty cursor means there is nothing to send, so the queue entry is removed
            // rather than left pending.
            if (statusCursor == null || statusCursor.count <= 0) {
                LogUtility.w("StatusUploader", "No statuses to upload found, removing from the queue.")
                QueueDao.removeFromQueue(queueId, db, "StatusUploader")
            } else {
                // Kept as the error text unless a validated response carries its own message. For
                // example, a validated response with a message but null data ends as the error
                // "StatusUploader: " followed by that message.
                var responseMessage = "Status upload failed"
                val statusResponseList =
                    RetrofitNetworkManager.performRequest("StatusUploader", Connectivity(ctx), false) {
                        val statusRequestBodyDto = getUploadStatusRequestBodyDto(statusCursor, auth)
                        val response = functionDataService.updateStatus(statusRequestBodyDto)
                        val responseBody = response.body()
                        // Data is returned only when a body exists and validateResponse accepts
                        // the code, status and raw response. Any other case yields null, which
                        // counts as failure below.
                        if (responseBody != null &&
                            RetrofitNetworkManager.validateResponse(
                                auth,
                                "StatusUploader",
                                response.code(),
                                responseBody.responseStatus,
                                response.raw(),
                            )
                        ) {
                            responseMessage = responseBody.message ?: responseMessage
                            responseBody.data
                        } else {
                            null
                        }
                    }
                // A validated response whose data is null also lands in the error branch. A
                // non-null list both completes the queue entry and tells StatusDao which statuses
                // to flag as uploaded.
                if (statusResponseList != null) {
                    QueueDao.uploadDone(queueId, db)
                    StatusDao.setStatusUploaded(statusResponseList, db, "StatusUploader")
                } else {
                    QueueDao.setError(queueId, "StatusUploader: $responseMessage", db)
                }
            }
            } finally {
            // Runs even after an exception. getUploadStatusRequestBodyDto may already have closed
            // this cursor.
            statusCursor?.close()
            }
        }

        // Collects one StatusDataRequestBodyDto per cursor row, in cursor order, and wraps the
        // list with the session key from auth. An empty cursor gives an empty list.
        private fun getUploadStatusRequestBodyDto(statusCursor: Cursor, auth: Auth): UploadStatusRequestBodyDto {
            val list = mutableListOf<StatusDataRequestBodyDto>()
            if (statusCursor.moveToFirst()) {
                do {
                    // getColumnIndexOrThrow throws IllegalArgumentException if the query lacks a
                    // column, which aborts building the whole body rather than skipping the row.
                    val orderNo = statusCursor.getString(statusCursor.getColumnIndexOrThrow("orderno"))
                    val statusId = statusCursor.getInt(statusCursor.getColumnIndexOrThrow("statusid"))
                    val dateandtime = statusCursor.getString(statusCursor.getColumnIndexOrThrow("dateandtime"))
                    // A null comment is sent as an empty string. The other values are passed on as
                    // read.
                    val comment = statusCursor.getString(statusCursor.getColumnIndexOrThrow("comment")) ?: ""
                    // A JSONException from the constructor drops only this row, which is then
                    // missing from the upload.
                    try {
                        list.add(StatusDataRequestBodyDto(orderNo, statusId, comment, dateandtime))
                    } catch (ex: JSONException) {
                        LogUtility.e("StatusUploader", ex)
                    }
                } while (statusCursor.moveToNext())
                // Closes the cursor once every row is read. doStatusUpload closes it again in its
                // finally block.
                statusCursor.close()
            }
            return UploadStatusRequestBodyDto(list, auth.sesKey)
        }

        companion object {
            /**
             * Shared by all callers. Each public upload sets it to true on entry and back to false
             * when it finishes, whether normally or by exception.
             */
            var isRunningRequest = false
        }
    }

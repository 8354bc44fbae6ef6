/*
 * Runs one upload pass on the IO dispatcher. It reads a batch of data-queue rows and a batch of
 * pending file rows, with the numbers passed to both queries chosen by the strategy. Each row goes
 * to the uploader that matches its type, unless that uploader type reports a request already
 * running. Both cursors are then closed. Data-queue rows with no reference that were not skipped
 * are removed after dispatch; file rows are never removed here. If the queue then reports nothing
 * pending, a local broadcast with the QUEUE_EMPTY action is sent.
 */
package no.qualebex.collectorpro.domain.dataupload

import android.content.Context
import android.content.Intent
import android.database.Cursor

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import no.qualebex.collectorpro.domain.dataupload.uploaders.AttachmentFileUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.GpsFileUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.ImageFileUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.RegistrationUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.SignatureFileUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusImageUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FileDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.QueueDao

/**
 * Stateless singleton holding only constants, so concurrent callers share no mutable state through
 * it.
 */
object QueueHandlerUtility {

    /**
     * The strategy selects only the first argument passed to both queries: FREQUENT 5, HOURLY 15,
     * DAILY 20, MANUALLY 900000.
     */
    enum class UploadStrategy {
        FREQUENT,
        HOURLY,
        DAILY,
        MANUALLY
    }

    private const val TAG = "QueueHandlerUtility"

    /**
     * Receivers must register for exactly this action string, because the broadcast carries no
     * extras.
     */
    const val QUEUE_EMPTY = "no.qualebex.collectorpro.domain.utilities.datautility.Queue.isEmpty"

    /**
     * The uploaders come from the caller, while their busy flags are read on the uploader types
     * themselves. Dispatch calls run in row order, and the function returns only after every
     * dispatch call has returned.
     */
    suspend fun handleQueueUpload(
        registrationUploader: RegistrationUploader,
        workOrderUploader: WorkOrderUploader,
        statusUploader: StatusUploader,
        statusImageUploader: StatusImageUploader,
        gpsFileUploader: GpsFileUploader,
        imageFileUploader: ImageFileUploader,
        attachmentFileUploader: AttachmentFileUploader,
        signatureFileUploader: SignatureFileUploader,
        uploadStrategy: UploadStrategy,
        context: Context
    ): Unit = withContext(Dispatchers.IO) {
        LogUtility.i(TAG, "Handling upload strategy: $uploadStrategy")
        // The database may be null. Each branch below dereferences it with !!, so a null database
        // throws before any cursor exists and before the try block.
        val db = DatabaseHelper.getInstance(context).myWritableDatabase

        // These have no initializer. The when below is exhaustive over the enum, so both are
        // definitely assigned before use.
        var queue: Cursor?
        var fileCursor: Cursor?

        // Query Queue records depending on which upload strategy is set
        when (uploadStrategy) {
            UploadStrategy.FREQUENT -> {
                queue = QueueDao.getQueue(5, db!!, TAG)
                fileCursor = FileDao.getPendingAllToUploads(5, db)
            }

            UploadStrategy.HOURLY -> {
                queue = QueueDao.getQueue(15, db!!, TAG)
                fileCursor = FileDao.getPendingAllToUploads(15, db)
            }

            UploadStrategy.DAILY -> {
                queue = QueueDao.getQueue(20, db!!, TAG)
                fileCursor = FileDao.getPendingAllToUploads(20, db)
            }

            UploadStrategy.MANUALLY -> {
                queue = QueueDao.getQueue(900000, db!!, TAG)
                fileCursor = FileDao.getPendingAllToUploads(900000, db)
            }
        }

        // The try spans both loops. A missing column or a throwing uploader still reaches the
        // finally block, which closes both cursors.
        try {
        if (queue?.moveToFirst() == true) {
            // Run through queue
            do {
                // getColumnIndexOrThrow throws IllegalArgumentException if the queue query lacks
                // this column, which ends the whole pass.
                val dataType = queue.getInt(queue.getColumnIndexOrThrow("type"))
                val queueId = queue.getInt(queue.getColumnIndexOrThrow("_id"))
                val param1 = queue.getString(queue.getColumnIndexOrThrow("ref"))
                val param2 = queue.getString(queue.getColumnIndexOrThrow("ref2"))
                // This is set only when a matching uploader is busy. It keeps the row in the queue
                // so a later pass retries it.
                var isUploading = false

                // A type with no branch here is not uploaded. If its ref is null or empty, it is
                // still removed below. For example, an unknown type with ref null is deleted
                // without any upload.
                when (dataType) {
                    // Upload data
                    QueueDao.QTYPE_REGDATA -> {
                        // Only one registration request may run at a time. When busy, the row is
                        // left for a later pass rather than waited on.
                        if (!RegistrationUploader.isRunningRequest()) {
                            // A registration row needs a non-null ref. A null ref throws a
                            // NullPointerException, which stops the loop and skips the broadcast.
                            registrationUploader.uploadRegistration(context, param1!!, queueId.toLong())
                        }
                        else {
                            LogUtility.w(TAG, "RegistrationUploader is already handling a request, skipping")
                            isUploading = true
                        }
                    }
                    QueueDao.QTYPE_GPSTRAILS -> {
                        if (!GpsFileUploader.isRunningRequest) {
                            // ref2 is passed through unchecked and may be null, while ref must be
                            // non-null.
                            gpsFileUploader.uploadGpsFile(context, param1!!, param2, queueId.toLong())
                        }
                        else {
                            LogUtility.w(TAG, "GpsFileUploader is already handling a request, skipping")
                            isUploading = true
                        }
                    }
                    QueueDao.QTYPE_WODATA -> {
                        if (!WorkOrderUploader.isRunningRequest) {
                            workOrderUploader.uploadWorkOrder(context, param1!!, false, queueId.toLong())
                        }
                        else {
                            LogUtility.w(TAG, "WorkOrderUploader is already handling a request, skipping.")
                            isUploading = true
                        }
                    }
                    QueueDao.QTYPE_STATUS_AND_STATUS_IMAGES -> {
                        if (!StatusUploader.isRunningRequest) {
                            // Unlike the other data types, a null ref is passed through here
                            // instead of throwing.
                            statusUploader.uploadStatusAndStatusImages(context, param1, queueId.toLong())
                        }
                        else {
                            LogUtility.w(TAG, "StatusUploader is already handling a request, skipping status upload.")
                            isUploading = true
                        }
                    }
                    // Both status types share StatusUploader's busy flag, so a running status
                    // upload also defers an all-statuses row.
                    QueueDao.QTYPE_ALL_STATUSES -> {
                        if (!StatusUploader.isRunningRequest) {
                            // This type uses no ref. A row with an empty ref whose uploader is
                            // idle is removed right after this call returns.
                            statusUploader.uploadAllStatuses(context, queueId.toLong())
                        }
                        else {
                            LogUtility.w(TAG, "StatusUploader is already handling a request, skipping all statuses upload.")
                            isUploading = true
                        }
                    }
                }
                // Only delete if the upload was not skipped and the record has no reference
                if (!isUploading && (param1 == null || param1 == "")) QueueDao.removeFromQueue(queueId.toLong(), db, TAG)
            } while (queue.moveToNext())
        }
        else LogUtility.i(TAG, "Data queue is empty.")
        // The data cursor is released before the file uploads start. The finally block closes it
        // again.
        queue?.close()

        // Check if anything is on the file queue
        if (fileCursor?.moveToFirst() == true) {
            // Run through queue
            do {
                // File rows use the same QTYPE constants as the data queue, read from their
                // queueType column.
                val fileType = fileCursor.getInt(fileCursor.getColumnIndexOrThrow("queueType"))
                // A null guid throws at the !! calls below, except for status images, which
                // receive it unchecked.
                val guid = fileCursor.getString(fileCursor.getColumnIndexOrThrow("guid"))
                // No removal or skip tracking happens for file rows. A busy uploader only logs a
                // warning, so the row stays pending.
                when (fileType) {
                    QueueDao.QTYPE_IMAGES -> {
                        if (!ImageFileUploader.isRunningRequest) {
                            imageFileUploader.uploadImageFile(context, guid!!)
                        }
                        else {
                            LogUtility.w(TAG, "ImageFileUploader is already handling a request, skipping.")
                        }
                    }
                    QueueDao.QTYPE_STATUSIMAGES -> {
                        if (!StatusImageUploader.isRunningRequest) {
                            statusImageUploader.uploadStatusImageFile(context, guid)
                        }
                        else {
                            LogUtility.w(TAG, "StatusImageUploader is already handling a request, skipping.")
                        }
                    }
                    QueueDao.QTYPE_SIGNATURE -> {
                        if (!SignatureFileUploader.isRunningRequest) {
                            signatureFileUploader.uploadSignatureFile(context, guid!!)
                        }
                        else {
                            LogUtility.w(TAG, "SignatureFileUploader is already handling a request, skipping.")
                        }
                    }
                    QueueDao.QTYPE_ATTACHMENTS -> {
                        if (!AttachmentFileUploader.isRunningRequest) {
                            attachmentFileUploader.uploadAttachmentFiles(context, guid!!)
                        }
                        else {
                            LogUtility.w(TAG, "attachmentFileUploader is already handling a request, skipping.")
                        }
                    }
                }
            } while (fileCursor.moveToNext())
        }
        else LogUtility.i(TAG, "File queue is empty.")
        } finally {
            // This closes cursors left open by an exception. On normal exit, the data cursor has
            // already been closed above.
            queue?.close()
            fileCursor?.close()
        }

        // This runs after both cursors are closed. Any row skipped or left in place above keeps
        // isPending true, which suppresses the broadcast.
        if (!QueueDao.isPending(DatabaseHelper.getInstance(context).myWritableDatabase, TAG)) {
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent().apply {
                    // The intent has only an action and no component, so it reaches only receivers
                    // registered with LocalBroadcastManager for this action.
                    action = QUEUE_EMPTY
                })
        }

        // This line is also reached when nothing was pending, after the broadcast has been sent.
        LogUtility.i(TAG, "Queue handler finished.")
    }

}

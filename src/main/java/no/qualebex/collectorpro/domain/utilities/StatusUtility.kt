/*
 * Records a work order's status through StatusDao and, unless the change is local only, queues
 * every file in that status's picture folder for upload and then asks the StatusUploader actor to
 * upload the status. Both public methods are synchronized on the same object, so two status writes
 * never run at the same time. Only setStatus touches the images or the uploader. It sends the
 * upload request from a new IO coroutine, so it returns the DAO result without waiting for the
 * upload.
 */
package no.qualebex.collectorpro.domain.utilities

import android.content.Context
import android.os.Environment
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploadIntention
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FileDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.StatusDao
import org.json.JSONException
import org.json.JSONObject
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.QueueDao

object StatusUtility {

    /**
     * Stores the status locally and, unless localOnly is set, queues the status images and uploads the status.
     */
    @Synchronized
    fun setStatus(
        context: Context,
        workOrderId: String?,
        workOrderStatus: Int,
        comment: String?,
        funcType: Int,
        updateCurrent: Boolean,
        localOnly: Boolean,
        statusUploader: StatusUploader,
        tag: String
    ): Long {
        LogUtility.i(tag, "setStatus >> workOrderId :$workOrderId workOrderStatus: $workOrderStatus")
        // localOnly is also passed to the DAO. The DAO's result is what setStatus returns, whether
        // or not anything is queued or uploaded afterwards.
        val setStatus = StatusDao.setStatusForWorkOrder(
            workOrderId,
            workOrderStatus,
            comment,
            localOnly,
            funcType,
            updateCurrent,
            context,
            tag
        )
        if (!localOnly) {
            // Images are queued on the calling thread, before the upload request is launched.
            queueStatusImages(context, workOrderId, workOrderStatus, funcType, tag)

            // Each call builds its own scope with a new Job that is not tied to the caller, so the
            // caller neither waits for the send nor cancels it. The send may suspend until the
            // actor's channel accepts the intention.
            CoroutineScope(Job() + Dispatchers.IO).launch {
                statusUploader.actor.send(StatusUploadIntention.UploadStatusForWorkOrder(context, workOrderId))
            }
        }
        return setStatus
    }

    /**
     * Stores the status exactly as setStatus does but never queues images or contacts the
     * uploader, even when localOnly is false. Here localOnly only reaches the DAO.
     */
    @Synchronized
    fun setStatusWithoutUploading(
        context: Context,
        workOrderId: String?,
        workOrderStatus: Int,
        comment: String?,
        funcType: Int,
        updateCurrent: Boolean,
        localOnly: Boolean,
        tag: String
    ): Long {
        LogUtility.i(tag, "setStatusWithoutUploading >> workOrderId :$workOrderId workOrderStatus:$workOrderStatus")
        return StatusDao.setStatusForWorkOrder(
            workOrderId,
            workOrderStatus,
            comment,
            localOnly,
            funcType,
            updateCurrent,
            context,
            tag
        )
    }

    /**
     * Reads the folder named "<workOrderId>-<status>" under the app's external Pictures directory;
     * for example, work order A7 with status 3 reads ".../A7-3/". A missing folder is logged as a
     * warning and nothing is queued.
     */
    private fun queueStatusImages(
        appContext: Context,
        activeWOId: String?,
        activeWOStatus: Int,
        funcType: Int,
        tag: String
    ) {
        val folder = File(
            "${appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)}"
                    + "/$activeWOId-$activeWOStatus/"
        )

        if (!folder.exists()) {
            LogUtility.w(tag, "queueStatusImages >> Images for work order with id: $activeWOId and status: $activeWOStatus does not exist on the device")
            return
        }

        val fileList = folder.listFiles()
        for (file in fileList) {
            LogUtility.i(
                tag,
                "queueStatusImages >> OWid ${activeWOId}Image : ${file.absolutePath}"
            )

            // Every queued file carries the same extra info holding the status, e.g. {"Status":3}.
            var additionalInfo = JSONObject()
            try {
                additionalInfo.put("Status", activeWOStatus)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Each entry is queued by its absolute path with the status-images queue type, written
            // through the shared writable database.
            FileDao.addToUpload(
                funcType,
                QueueDao.QTYPE_STATUSIMAGES,
                activeWOId,
                file.absolutePath,
                additionalInfo.toString(),
                DatabaseHelper.getInstance(appContext).myWritableDatabase
            )
        }
    }

}

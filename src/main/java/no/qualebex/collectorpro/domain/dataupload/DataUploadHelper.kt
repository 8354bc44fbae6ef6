/*
 * Turns the rows of a saved-records cursor into upload request DTOs and, as a side step for each
 * row, queues the files those rows point to. prepData walks the cursor and parses each row's Data
 * JSON array into DataFieldDto values. It then builds a DataSetRequestBodyDto and passes the field
 * list to queDataFieldFilesAndUpload. That method chooses by field type id, builds paths under the
 * app's external dirs, records them through FileDao.addToUpload on the shared writable database,
 * and messages the matching uploader actor from new IO coroutine scopes without waiting.
 */
package no.qualebex.collectorpro.domain.dataupload

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Environment

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import no.qualebex.collectorpro.domain.dataupload.uploaders.AttachmentFileUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.GpsFileUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.ImageFileUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.SignatureFileUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.UploadAttachmentFile
import no.qualebex.collectorpro.domain.dataupload.uploaders.UploadGpsFile
import no.qualebex.collectorpro.domain.dataupload.uploaders.UploadImageFile
import no.qualebex.collectorpro.domain.dataupload.uploaders.UploadSignatureFile
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FileDao
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.DataFieldDto
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.DataSetRequestBodyDto
import no.qualebex.collectorpro.ui.datafields.fields.SignatureValue

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import no.qualebex.collectorpro.Config
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.QueueDao

/*
* This class sequentially goes through pending db items,
* building the data sets to be sent,
* and the queuing and initiation of file uploads.
* Files are queued and triggered asynchronously.
* */
class DataUploadHelper(private val ctx: Context) {
    /**
     * Opened once per helper; every FileDao.addToUpload call below writes through it synchronously
     * on the caller's thread, before any actor message is sent.
     */
    private val db: SQLiteDatabase = DatabaseHelper.getInstance(ctx).myWritableDatabase

    /**
     * Returns one DTO for each row whose Data parses. A null or empty cursor gives an empty list.
     * Exceptions other than JSONException, such as a missing column from getColumnIndexOrThrow,
     * leave this method, but the finally block still closes the cursor.
     */
    fun prepData(
        woData: Cursor?,
        gpsFileUploader : GpsFileUploader,
        imageFileUploader : ImageFileUploader,
        attachmentFileUploader: AttachmentFileUploader,
        signatureFileUploader: SignatureFileUploader
    ): MutableList<DataSetRequestBodyDto> {
        val list = mutableListOf<DataSetRequestBodyDto>()

        // The outer try exists only so the cursor is closed whether the loop ends normally or
        // throws.
        try {
        if (woData != null && woData.moveToFirst()) {
            do {
                // A JSONException anywhere in this block drops the whole row, with no DTO and no
                // file queueing, and the loop goes on to the next row.
                try {
                    // Data must be a JSON array of objects with DataFieldId, DataFieldTypeId and
                    // Value; a missing key throws. Example:
                    // [{"DataFieldId":5,"DataFieldTypeId":6,"Value":"a.jpg,b.jpg"}] gives
                    // DataFieldDto(5, 6, "a.jpg,b.jpg").
                    val dataJsonString = woData.getString(woData.getColumnIndexOrThrow("Data"))
                    val jArray = JSONArray(dataJsonString)
                    val dataFields = mutableListOf<DataFieldDto>()
                    for (i in 0 until jArray.length()) {
                        val jObject = jArray.getJSONObject(i)
                        val datafieldId = jObject.getInt("DataFieldId")
                        val datafieldTypeId = jObject.getInt("DataFieldTypeId")
                        val datafieldValue = jObject.getString("Value")

                        dataFields.add(DataFieldDto(datafieldId, datafieldTypeId, datafieldValue))
                    }

                    // Columns map onto the DTO as IndexNo to runningInspectionId, Priority to
                    // functionId, SaveTime, Preview to assetDescription and Formid to server.
                    val runningInspectionId = woData.getLong(woData.getColumnIndexOrThrow("IndexNo"))
                    val functionId = woData.getInt(woData.getColumnIndexOrThrow("Priority"))
                    val savedTime = woData.getString(woData.getColumnIndexOrThrow("SaveTime"))
                    val assetDescription = woData.getString(woData.getColumnIndexOrThrow("Preview"))
                    val server = woData.getString(woData.getColumnIndexOrThrow("Formid"))

                    // The DTO is added before file queueing, so an exception thrown later for this
                    // row does not remove it from the list.
                    list.add(
                        DataSetRequestBodyDto(
                            runningInspectionId,
                            functionId,
                            savedTime,
                            assetDescription,
                            server,
                            dataFields
                        )
                    )

                    val functionType =
                        woData.getInt(woData.getColumnIndexOrThrow("FunctionType"))
                    val guid = woData.getString(woData.getColumnIndexOrThrow("Guid"))
                    // Same IndexNo value as runningInspectionId; it only reaches the GPS trail
                    // metadata.
                    val index = woData.getLong(woData.getColumnIndexOrThrow("IndexNo"))
                    // Make entries into files db for widgets with files
                    queDataFieldFilesAndUpload(functionType, guid, index, dataFields, gpsFileUploader, imageFileUploader, attachmentFileUploader, signatureFileUploader)
                } catch (e: JSONException) {
                    LogUtility.e(TAG, e)
                }
            } while (woData.moveToNext())
        }
        } finally {
        // Closed here, so callers must not use the cursor after prepData returns.
        woData?.close()
        }

        return list
    }

    /**
     * Queue files for uploading, including photos, attachments and signatures,
     * and initiate the upload actors, which will upload all files queued.
     * */
    private fun queDataFieldFilesAndUpload(
        functionType: Int,
        guid: String,
        index: Long,
        dataFieldList: List<DataFieldDto>,
        gpsFileUploader : GpsFileUploader,
        imageFileUploader : ImageFileUploader,
        attachmentFileUploader: AttachmentFileUploader,
        signatureFileUploader: SignatureFileUploader
    ) {
        try {
            // Flags let the image and attachment actors get at most one message per row, sent
            // after every field is processed, instead of one per file.
            var photosUploadable = false
            var filesUploadable = false

            for (field in dataFieldList) {
                // Only type ids 6, 27, 15, 36 and 35 lead to file work; fields of any other type
                // are ignored here.
                when (field.dataFieldTypeId) {
                    // Photos
                    6 -> {
                        LogUtility.i(TAG, "field = DATA_FIELD_PHOTO: $field")
                        // Type array, since photo fields allow for multiple photos in each field
                        field.value.split(",")
                            .filter { it.isNotBlank() }
                            .forEach { filePath ->
                                if (filePath != "") {
                                    // Photo path is <Pictures dir>/<guid>/<name>. Example: the
                                    // value "a.jpg,,b.jpg" splits into three parts, the blank one
                                    // is filtered out, and two queue rows are written.
                                    val filePathSetup = "${
                                        ctx.getExternalFilesDir(
                                            Environment.DIRECTORY_PICTURES
                                        )!!.absolutePath
                                    }/$guid/$filePath"
                                    // Photos are queued without checking that the file exists,
                                    // unlike signatures.
                                    FileDao.addToUpload(
                                        functionType,
                                        QueueDao.QTYPE_IMAGES,
                                        guid,
                                        filePathSetup,
                                        db
                                    )
                                    photosUploadable = true
                                }
                            }
                    }

                    // single OLD SIGNATURE
                    27 -> {
                        LogUtility.i(TAG, "field = DATA_FIELD_SIGNATURE: $field")
                        var filePath = ""

                        // The old signature format needs exactly two parts, with the file name
                        // second; any other count queues nothing.
                        val valSet = field.value.split(Config.VALUE_SEPARATOR)

                        if (valSet.size == 2) {
                            filePath = valSet[1]
                            initiateSignatureFileUpload(filePath, guid, functionType, signatureFileUploader)
                        }
                    }

                    // Distance trail files
                    15 -> checkForDistanceTrailFiles(guid, index, field.dataFieldId, gpsFileUploader)

                    // single SIGNATURE_V2
                    36 -> {
                        LogUtility.i(TAG, "field = DATA_FIELD_SIGNATURE_V2: $field")
                        val value = field.value
                        if (value.isNotEmpty()) {
                            // The V2 value is JSON for SignatureValue. Malformed JSON is logged
                            // and treated as null, so only a parsed value with HasSigned true
                            // leads to an upload.
                            val sType = object : TypeToken<SignatureValue>() {}.type
                            val signatureValue: SignatureValue? = try {
                                Gson().fromJson(value, sType)
                            } catch (e: JsonParseException) {
                                LogUtility.e(TAG, e)
                                null
                            }
                            if (signatureValue?.HasSigned == true) {
                                initiateSignatureFileUpload(
                                    signatureValue.FileName,
                                    guid,
                                    functionType,
                                    signatureFileUploader
                                )
                            }
                        }
                    }

                    // Attachments (PDF etc.)
                    35 -> {
                        LogUtility.i(TAG, "field = DATA_FIELD_ATTACHMENT: $field")
                        // Type array, since multiple attachments are allowed in each field
                        field.value.split(",")
                            .filter { it.isNotBlank() }
                            .forEach { filePath ->
                                if (filePath != "") {
                                    // Attachment path is <Documents
                                    // dir>/Attachments/<guid>/<name>, queued without an existence
                                    // check.
                                    val filePathSetup = "${
                                        ctx.getExternalFilesDir(
                                            Environment.DIRECTORY_DOCUMENTS
                                        )!!.absolutePath
                                    }/Attachments/$guid/$filePath"
                                    FileDao.addToUpload(functionType, QueueDao.QTYPE_ATTACHMENTS, guid, filePathSetup, db)
                                    filesUploadable = true
                                }
                            }
                    }
                }
            }

            // Each launch makes its own scope with a new Job, so the send is tied to no caller
            // lifecycle and prepData does not wait for it. The message carries only ctx and guid;
            // the uploader gets the paths from the queue rows written above.
            if (photosUploadable) CoroutineScope(Job() + Dispatchers.IO).launch {
                imageFileUploader.actor.send(UploadImageFile(ctx, guid))
            }
            if (filesUploadable) CoroutineScope(Job() + Dispatchers.IO).launch {
                attachmentFileUploader.actor.send(UploadAttachmentFile(ctx, guid))
            }
        } catch (e: JSONException) {
            LogUtility.e(TAG, e)
        }
    }

    /**
     * Initiates options for old single signature, or new V2 signature
     * */
    private fun initiateSignatureFileUpload(
        signatureFileName: String,
        guid: String,
        functionType: Int,
        signatureFileUploader: SignatureFileUploader
    ) {
        // Blank names queue nothing. Each signature that passes the checks sends its own actor
        // message, unlike the once-per-row photo and attachment messages.
        if (signatureFileName.isNotBlank()) {
            val filePathSetup = "${
                ctx.getExternalFilesDir(
                    Environment.DIRECTORY_DOCUMENTS
                )!!.absolutePath
            }/Signatures/$guid/$signatureFileName"
            // Check if the signature is present before submitting for upload
            val file = File(filePathSetup)
            // Queued only if the file is on disk, so a signed field whose image was never written
            // produces no queue row.
            if (file.exists()) {
                FileDao.addToUpload(functionType, QueueDao.QTYPE_SIGNATURE, guid, filePathSetup, db)
                CoroutineScope(Job() + Dispatchers.IO).launch {
                    signatureFileUploader.actor.send(UploadSignatureFile(ctx, guid))
                }
            }
        }
    }

    /**
     * Checks only that a <Documents dir>/gpstrail/<guid>/ path exists. Nothing is written through
     * FileDao; the actor message itself carries the metadata.
     */
    private fun checkForDistanceTrailFiles(
        guid: String,
        index: Long,
        dfId: Int,
        gpsFileUploader: GpsFileUploader
    ) {
        val file = File(
            "${
                ctx.getExternalFilesDir(
                    Environment.DIRECTORY_DOCUMENTS
                )
            }/gpstrail/$guid/"
        )
        if (file.exists()) {
            // Example: index 42 and dfId 7 give
            // {"RunningInspectionIndex":42,"RunningInspectionDatafieldId":7}. If put throws, the
            // error is logged and the message is still sent with whatever the object holds.
            val jsonObject = JSONObject()
            try {
                jsonObject.put("RunningInspectionIndex", index)
                jsonObject.put("RunningInspectionDatafieldId", dfId)
            } catch (e: JSONException) {
                LogUtility.e(TAG, e)
            }
            CoroutineScope(Job() + Dispatchers.IO).launch {
                gpsFileUploader.actor.send(
                    UploadGpsFile(
                        ctx, guid, jsonObject.toString()
                    )
                )
            }
        }
    }

    companion object {
        /**
         * Log tag used by every LogUtility call in this class.
         */
        private const val TAG = "DataUploadHelper"
    }
}

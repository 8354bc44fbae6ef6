/*
 * Models one attachment as an id, type, display name and unique name, and parcels it as two ints
 * and then two strings. It also builds sets of attachments from JSON arrays returned by the
 * work-order and function DAOs. Both loaders share fromJson, which picks its key names by source,
 * and the master-data loader keeps only link entries.
 */
package no.qualebex.collectorpro.domain.work_order

import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import android.os.Parcelable

import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.WorkOrderDao

import org.json.JSONArray
import org.json.JSONException

data class AttachmentFile(val id: Int, val type: Int, val name: String, val uniqueName: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(type)
        parcel.writeString(name)
        parcel.writeString(uniqueName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        /**
         * An element with a missing or mistyped key raises JSONException, is logged and skipped,
         * so the result can hold fewer items than the array. Elements equal in all four fields
         * collapse into one entry.
         */
        private fun fromJson(jsonObjects: JSONArray, isFromMasterData: Boolean = false): Set<AttachmentFile> {
            val data = LinkedHashSet<AttachmentFile>()
            for (i in 0 until jsonObjects.length()) {
                try {
                    val item = jsonObjects.getJSONObject(i)
                    val fileName: String
                    val fullName: String
                    // Master-data items carry the display name in "Comment" and the stored name in
                    // "Content" instead of "FileName" and "FullName".
                    if (isFromMasterData) {
                        fileName = item.getString("Comment")
                        fullName = item.getString("Content")
                    } else {
                        fileName = item.getString("FileName")
                        fullName = item.getString("FullName")
                    }

                    data.add(
                        AttachmentFile(
                            item.getInt("Id"),
                            item.getInt("Type"),
                            fileName,
                            fullName
                        )
                    )
                } catch (e: JSONException) {
                    LogUtility.e(TAG, e)
                }
            }
            return data
        }

        fun getWorkOrderAttachmentList(guid: String?, db: SQLiteDatabase): Set<AttachmentFile> {
            return fromJson(WorkOrderDao.getFileListByGuid(guid, db, TAG))
        }

        /**
         * Filtering happens after parsing, so items with types 1, 2 and 2 yield a list of the two
         * type-2 entries, kept in insertion order.
         */
        fun getMasterDataAttachmentList(functionId: Int, db: SQLiteDatabase): List<AttachmentFile> {
            val data =
                fromJson(FunctionDao.getFunctionsAttachments(db, TAG, functionId), true)
                    .filter { it.type == TYPE_LINK }
            return data
        }

        const val TYPE_FILE = 1
        const val TYPE_LINK = 2
        const val TAG = "AttachmentFile"

        @JvmField
        val CREATOR: Parcelable.Creator<AttachmentFile> = Creator()
    }

    class Creator : Parcelable.Creator<AttachmentFile> {
        /**
         * The fields are read in the exact order writeToParcel wrote them: id, type, name,
         * uniqueName.
         */
        override fun createFromParcel(parcel: Parcel): AttachmentFile {
            return AttachmentFile(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString() as String,
                parcel.readString() as String
            )
        }

        override fun newArray(size: Int): Array<AttachmentFile?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Holds a titled set of attachment files and flattens it into an Android Parcel. The title is
 * written first, then the count, then each file in iteration order. The nested Creator reads that
 * same sequence back into an insertion-ordered set.
 */
package no.qualebex.collectorpro.domain.work_order

import android.os.Parcel
import android.os.Parcelable

data class AttachmentDataFieldHierarchyData(val title: String, val attachments: Set<AttachmentFile>) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        // The count goes before the files so createFromParcel knows how many AttachmentFile
        // records to read, so these writes must stay in this order.
        parcel.writeInt(attachments.size)
        for (attachment in attachments) {
            attachment.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<AttachmentDataFieldHierarchyData> {
        override fun createFromParcel(parcel: Parcel): AttachmentDataFieldHierarchyData {
            return AttachmentDataFieldHierarchyData(
                parcel.readString() as String,
                LinkedHashSet<AttachmentFile>().apply {
                    val size = parcel.readInt()
                    for (i in 0 until size) {
                        add(AttachmentFile.CREATOR.createFromParcel(parcel))
                    }
                }
            )
        }

        override fun newArray(size: Int): Array<AttachmentDataFieldHierarchyData?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AttachmentDataFieldHierarchyData> = Creator()
    }
}

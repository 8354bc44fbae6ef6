/*
 * Binds the owner's list of stored attachment names to rows that show each name without its
 * registration-id suffix, and passes row taps to the listener by position. The list is read by
 * reference, so the owner must notify the adapter after changing it.
 */
package no.qualebex.collectorpro.ui.datafields.subactivities.attachment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import no.qualebex.collectorpro.databinding.RecyclerviewAttachmentGalleryItemBinding
import no.qualebex.collectorpro.Config

class AttachmentListAdapter(
    private val interactionListener: OnItemInteractionListener,
    private val attachmentFileNameList: List<String>
) : RecyclerView.Adapter<AttachmentListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val binding = RecyclerviewAttachmentGalleryItemBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(attachmentItemViewHolder: ViewHolder, position: Int) {
        val attachmentFileName = attachmentFileNameList[position]

        val displayFileName = toDisplayableFileName(attachmentFileName)
        val binding = attachmentItemViewHolder.binding
        binding.attachmentFileNameTextView.text = displayFileName
    }

    private fun toDisplayableFileName(fileName: String): String {
        // Keeps the text before the first separator and the last extension. For example, "photo" +
        // separator + "42.jpg" becomes "photo.jpg", and "README" + separator + "42" becomes
        // "README".
        return fileName.substringBefore(Config.ATTACHMENT_FILE_NAME_UUID_SEPARATOR) + (if (fileName.contains(".")) "." + fileName.substringAfterLast(".") else "")
    }

    override fun getItemCount(): Int {
        return attachmentFileNameList.size
    }

    inner class ViewHolder(val binding: RecyclerviewAttachmentGalleryItemBinding ) :
        RecyclerView.ViewHolder(binding.root) {

        init {
            binding.fileAttachmentItemLayout.setOnClickListener { v ->
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    interactionListener.onItemClick(v, adapterPosition)
                }
            }
        }
    }

    interface OnItemInteractionListener {
        fun onItemClick(view: View, position: Int)
    }
}

/*
 * Feeds an ExpandableListView with attachments grouped by form: each group is a header string, and
 * each child is one data field whose attachment files appear as buttons. A group position is
 * resolved by indexing formHeaders and then looking that header up in attachmentDetailItems, so
 * both must describe the same forms in the same order. Child rows are built in code on every bind,
 * and a button tap passes the chosen AttachmentFile to the OnAttachmentInteractionListener.
 */
package no.qualebex.collectorpro.ui.workorder

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.work_order.AttachmentDataFieldHierarchyData
import no.qualebex.collectorpro.domain.work_order.AttachmentFile

class AttachmentHierarchyAdapter(
    private val interactionListener: OnAttachmentInteractionListener,
    private val formHeaders: ArrayList<String>,
    private val attachmentDetailItems: Map<String, List<AttachmentDataFieldHierarchyData>>
) : BaseExpandableListAdapter() {
    override fun getGroupCount(): Int {
        // The count comes from the map entries, while every other lookup goes through formHeaders
        // by position, so the two sizes have to match.
        return attachmentDetailItems.count()
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // getValue throws NoSuchElementException if the header at this position has no entry in
        // the map.
        return attachmentDetailItems.getValue(formHeaders[groupPosition]).size
    }

    override fun getGroup(groupPosition: Int): Any {
        return formHeaders[groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return attachmentDetailItems.getValue(formHeaders[groupPosition])[childPosition]
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Packs both positions into one id; for example, group 2, child 5 gives 2005. Ids stay
        // distinct only while every group has fewer than 1000 children.
        return (1000 * groupPosition + childPosition).toLong()
    }

    override fun hasStableIds(): Boolean {
        // Ids are derived from positions, not from the data, so they are reported as unstable.
        return false
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        converView: View?,
        parent: ViewGroup
    ): View {
        val headerTitle = getGroup(groupPosition) as String
        val view = converView ?: LayoutInflater.from(parent.context)
            .inflate(R.layout.attachment_hierarchy_parent, parent, false)
        val groupHeading = view.findViewById<TextView>(R.id.group_heading)
        groupHeading.text = headerTitle
        return view
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        converView: View?,
        parent: ViewGroup
    ): View {
        val childDataFieldHierarchy =
            getChild(groupPosition, childPosition) as AttachmentDataFieldHierarchyData

        val view = converView ?: LayoutInflater.from(parent.context)
            .inflate(R.layout.attachment_hierarchy_child, parent, false)
        val cardView = view.findViewById<CardView>(R.id.datafield_attachments_card_view)

        // A recycled child view still holds the previous field's layout, so the card is emptied
        // before new content is added; without this, rows would pile up on each rebind.
        cardView.removeAllViews()

        val mediumMargin = parent.context.resources.getDimension(R.dimen.medium_spacing).toInt()
        val containerMargin = parent.context.resources.getDimension(R.dimen.small_spacing).toInt()
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(containerMargin, containerMargin, containerMargin, containerMargin)

        val linearLayout = LinearLayout(parent.context)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.layoutParams = layoutParams

        // Add title for the datafield
        val titleTextView = TextView(parent.context)
        titleTextView.text = childDataFieldHierarchy.title
        // getDimension already returns pixels scaled for the display, so the size is set in PX
        // units to avoid scaling it a second time.
        titleTextView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            titleTextView.resources.getDimension(R.dimen.datafield_title_text_size)
        )

        val titleLayoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        titleLayoutParams.setMargins(mediumMargin, mediumMargin, mediumMargin, mediumMargin)
        titleTextView.layoutParams = titleLayoutParams
        titleTextView.setTextColor(ContextCompat.getColor(parent.context, R.color.white))
        linearLayout.addView(titleTextView)

        // Add the rows of attachment files under the datafield
        for (file in childDataFieldHierarchy.attachments) {
            val attachmentButton = Button(parent.context)
            attachmentButton.text = file.name
            // Each listener captures the file from its own loop iteration, so a tap reports that
            // row's AttachmentFile.
            attachmentButton.setOnClickListener {
                interactionListener.onOpenAttachment(file)
            }
            linearLayout.addView(attachmentButton)
        }

        cardView.addView(linearLayout)

        return view
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        // Children are not selectable; interaction goes only through the attachment buttons.
        return false
    }

    /**
     * Implemented by the host to open an attachment when its button is tapped.
     */
    interface OnAttachmentInteractionListener {
        fun onOpenAttachment(attachmentFile: AttachmentFile)
    }

}

/*
 * Wires a work order's attachment button so that a tap clears focus from any edited text field and
 * opens AttachmentHierarchyActivity, passing the order's guid, the ordered form headers and the
 * per-header attachment map as intent extras.
 */
package no.qualebex.collectorpro.ui.workorder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import no.qualebex.collectorpro.domain.work_order.AttachmentDataFieldHierarchyData
import no.qualebex.collectorpro.ui.datafields.Field

internal fun bindFileAttachmentButton(
    fileAttachmentButton: ImageButton,
    workOrderActivity: WorkOrderActivity,
    formHeaders: ArrayList<String>,
    dataFieldAttachments: HashMap<String, List<AttachmentDataFieldHierarchyData>>,
) {
    fileAttachmentButton.visibility = View.VISIBLE

    fileAttachmentButton.setOnClickListener { v: View? ->
        val context = workOrderActivity as Context
        Field.clearFocusOnEditText(context)

        val intent = Intent(context, AttachmentHierarchyActivity::class.java)
        val extras = Bundle()
        // The extra keys are plain string literals, so whatever reads this intent has to use the
        // same names.
        extras.putString("GUID", workOrderActivity.guid)
        extras.putStringArrayList("FORM_HEADERS", formHeaders)
        extras.putSerializable("DATA_FIELD_ATTACHMENTS", dataFieldAttachments)
        intent.putExtras(extras)
        workOrderActivity.startActivity(intent)
    }
}

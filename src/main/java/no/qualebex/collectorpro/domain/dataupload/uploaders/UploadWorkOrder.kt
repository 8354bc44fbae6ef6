/*
 * Pairs an Android Context and guid with an updateWorkOrderList flag; no behaviour.
 */
package no.qualebex.collectorpro.domain.dataupload.uploaders

import android.content.Context

data class UploadWorkOrder(
     val context: Context,
     val guid: String,
    val updateWorkOrderList: Boolean
) {

}

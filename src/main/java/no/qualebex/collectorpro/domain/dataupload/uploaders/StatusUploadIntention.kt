/*
 * Sealed set of status-upload requests: all statuses, or the status for one guid.
 */
package no.qualebex.collectorpro.domain.dataupload.uploaders

import android.content.Context

/**
 * Status uploader intentions
 */
sealed class StatusUploadIntention {
    data class UploadAllStatuses(val context: Context) : StatusUploadIntention()
    data class UploadStatusForWorkOrder(val context: Context, val guid: String?) : StatusUploadIntention()
}

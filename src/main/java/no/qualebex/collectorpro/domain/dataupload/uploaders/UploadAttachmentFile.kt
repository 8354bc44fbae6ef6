package no.qualebex.collectorpro.domain.dataupload.uploaders

import android.content.Context

/**
 * Immutable value holding a context and a guid for attachment uploads.
 */
data class UploadAttachmentFile(val context: Context, val guid: String)

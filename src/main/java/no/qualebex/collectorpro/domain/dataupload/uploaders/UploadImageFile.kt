package no.qualebex.collectorpro.domain.dataupload.uploaders

import android.content.Context

/**
 * Immutable value holding a context and a guid for image uploads.
 */
data class UploadImageFile(val context: Context, val guid: String)

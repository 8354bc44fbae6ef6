package no.qualebex.collectorpro.domain.dataupload.uploaders

import android.content.Context

/**
 * Immutable value holding a context and a guid for registration uploads.
 */
data class UploadRegistration(val context: Context, val guid: String)

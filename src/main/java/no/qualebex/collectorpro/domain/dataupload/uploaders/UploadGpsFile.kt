package no.qualebex.collectorpro.domain.dataupload.uploaders

import android.content.Context

/**
 * Value holding a context, a guid and an optional queref2 for GPS uploads.
 */
data class UploadGpsFile(val context: Context, val guid: String, val queref2: String?)

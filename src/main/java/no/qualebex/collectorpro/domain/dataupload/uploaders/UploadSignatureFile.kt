/*
 * Immutable pairing of an Android Context with a guid; defines no behaviour.
 */
package no.qualebex.collectorpro.domain.dataupload.uploaders

import android.content.Context

data class UploadSignatureFile(
     val context: Context,
    val guid: String
) {

}

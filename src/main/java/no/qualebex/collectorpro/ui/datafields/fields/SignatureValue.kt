/*
 * Holds the signature data that SignatureV2 stores as JSON.
 */
package no.qualebex.collectorpro.ui.datafields.fields

data class SignatureValue(
    var FileName: String,
    var SignedDate: String,
    var SignedName: String,
    var HasSigned: Boolean,
    var SignedLocation: String
)

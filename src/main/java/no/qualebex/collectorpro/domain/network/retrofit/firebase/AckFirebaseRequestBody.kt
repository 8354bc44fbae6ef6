/*
 * The properties have no @SerializedName, so Gson writes the JSON keys as the capitalized names
 * MessageId and Key.
 */
package no.qualebex.collectorpro.domain.network.retrofit.firebase

data class AckFirebaseRequestBody (
    val MessageId: String?,
    val Key: String
)

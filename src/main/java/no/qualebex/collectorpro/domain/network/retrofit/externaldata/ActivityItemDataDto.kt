package no.qualebex.collectorpro.domain.network.retrofit.externaldata

import com.google.gson.annotations.SerializedName

/**
 * Serialized names mirror the response keys, including the all-caps ID.
 */
data class ActivityItemDataDto(
    @SerializedName("ID") val id: Int,
    @SerializedName("Description") val description: String,
    @SerializedName("ShowAmount") val showAmount: Int
)

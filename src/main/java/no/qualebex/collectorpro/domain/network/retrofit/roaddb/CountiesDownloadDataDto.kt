package no.qualebex.collectorpro.domain.network.retrofit.roaddb

import com.google.gson.annotations.SerializedName

/**
 * The capitalized response keys are kept as serialized names on camelCase properties.
 */
data class CountiesDownloadDataDto(
    @SerializedName("Status") val status: Boolean,
    @SerializedName("DownloadUrl") val downloadUrl: String
)

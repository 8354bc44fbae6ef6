/*
 * Reply payload with a LastModifiedDate string and the FunctionData entries, each read from its
 * named JSON key.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import com.google.gson.annotations.SerializedName

data class DownloadWorkOrderDataDataDto(
    @SerializedName("LastModifiedDate") val lastModifiedDate: String,
    @SerializedName("FunctionData") val functionData: List<FunctionDataDto>
)

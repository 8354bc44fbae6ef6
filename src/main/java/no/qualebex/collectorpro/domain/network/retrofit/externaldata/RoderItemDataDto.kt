package no.qualebex.collectorpro.domain.network.retrofit.externaldata

import com.google.gson.annotations.SerializedName

/**
 * The identifier key is ID here but Id in VehicleItemDataDto, each matching its own key.
 */
data class RoderItemDataDto(
    @SerializedName("ID") val id: Int,
    @SerializedName("Description") val description: String
)

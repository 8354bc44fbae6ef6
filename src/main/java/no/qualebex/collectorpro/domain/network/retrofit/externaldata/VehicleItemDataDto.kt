package no.qualebex.collectorpro.domain.network.retrofit.externaldata

import com.google.gson.annotations.SerializedName

/**
 * Its key is Id, not ID, and renaming the serialized name changes which response key is read.
 */
data class VehicleItemDataDto(
    @SerializedName("Id") val id: Int,
    @SerializedName("Description") val description: String
)

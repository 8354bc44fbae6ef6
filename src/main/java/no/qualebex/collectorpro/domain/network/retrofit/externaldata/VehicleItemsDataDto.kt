/*
 * Holds the nullable "Data" list that VehicleItemsDto nests under its own "Data" key.
 */
package no.qualebex.collectorpro.domain.network.retrofit.externaldata

import com.google.gson.annotations.SerializedName

data class VehicleItemsDataDto (
    @SerializedName("Data") val data: List<VehicleItemDataDto>?
)

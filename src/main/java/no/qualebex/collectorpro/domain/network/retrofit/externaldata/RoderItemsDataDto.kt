/*
 * Inner Data wrapper holding the nullable list of roder items.
 */
package no.qualebex.collectorpro.domain.network.retrofit.externaldata

import com.google.gson.annotations.SerializedName

data class RoderItemsDataDto (
    @SerializedName("Data") val data: List<RoderItemDataDto>?
)

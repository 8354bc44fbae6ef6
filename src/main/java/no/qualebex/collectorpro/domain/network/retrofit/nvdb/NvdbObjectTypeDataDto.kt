/*
 * Describes one object type by numeric id and name, with its Url string kept as received.
 */
package no.qualebex.collectorpro.domain.network.retrofit.nvdb

import com.google.gson.annotations.SerializedName

data class NvdbObjectTypeDataDto(
    @SerializedName("Id") val id: Int,
    @SerializedName("Name") val name: String,
    @SerializedName("Url") val url: String
)

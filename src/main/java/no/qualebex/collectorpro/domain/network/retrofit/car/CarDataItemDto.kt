/*
 * One car entry, pairing the Id key with its Description text.
 */
package no.qualebex.collectorpro.domain.network.retrofit.car

import com.google.gson.annotations.SerializedName

data class CarDataItemDto(
    @SerializedName("Id") val id: Int,
    @SerializedName("Description") val description: String
)

/*
 * Position update payload: one integer read from the Status key.
 */
package no.qualebex.collectorpro.domain.network.retrofit.car

import com.google.gson.annotations.SerializedName

data class CarPositionUpdateDataDto(
    @SerializedName("Status") val status: Int
)

/*
 * Envelope for the car login call. As a data class it compares by all four properties, and Data is
 * null when the server omits it.
 */
package no.qualebex.collectorpro.domain.network.retrofit.car

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

data class CarLoginDto(
    @SerializedName("Data") val data: CarLoginDataDto?,

    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
) : BaseResponseDto()

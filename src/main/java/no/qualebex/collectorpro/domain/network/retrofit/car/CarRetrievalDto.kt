/*
 * Gson maps the vehicle data response onto this class: Data holds the three CarDataItemDto lists
 * and may be null, while the other three keys fill properties overridden from BaseResponseDto.
 */
package no.qualebex.collectorpro.domain.network.retrofit.car

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

data class CarRetrievalDto(
    @SerializedName("Data") val data: CarRetrievalDataDto?,
    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
) : BaseResponseDto()

/*
 * Gson-mapped response envelope that pairs the nested VehicleItemsDataDto payload with the
 * ResponseGuid, ResponseStatus and Message fields from BaseResponseDto.
 */
package no.qualebex.collectorpro.domain.network.retrofit.externaldata

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Both this payload and its inner list are nullable, so check both before reading any items.
 */
class VehicleItemsDto(
    @SerializedName("Data") val data: VehicleItemsDataDto?,
    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
) : BaseResponseDto()

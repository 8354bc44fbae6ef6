/*
 * Wraps map search hits in the shared response fields of BaseResponseDto.
 */
package no.qualebex.collectorpro.domain.network.retrofit.map

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data is nullable, so callers must handle a response that has no hits list.
 */
class MapSearchResultDto(
    @SerializedName("Data") val data: List<MapSearchResultData>?,
    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
) : BaseResponseDto()

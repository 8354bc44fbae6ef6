package no.qualebex.collectorpro.domain.network.retrofit.map

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data is nullable, so check it and ResponseStatus before reading any results.
 */
class MapSearchResultDto(
    val Data: List<MapSearchResultData>?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

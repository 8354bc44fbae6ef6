package no.qualebex.collectorpro.domain.network.retrofit.nvdb

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data is nullable, so a response without a list still parses; the status fields come from
 * BaseResponseDto.
 */
class NvdbObjectTypesDto(
    val Data: List<NvdbObjectTypeDataDto>?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

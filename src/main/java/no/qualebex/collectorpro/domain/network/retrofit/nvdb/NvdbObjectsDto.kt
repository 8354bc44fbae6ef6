package no.qualebex.collectorpro.domain.network.retrofit.nvdb

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Each inner list is one object, given as its attribute entries; Data is nullable.
 */
class NvdbObjectsDto(
    val Data: List<List<NvdbObjectDataDto>>?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

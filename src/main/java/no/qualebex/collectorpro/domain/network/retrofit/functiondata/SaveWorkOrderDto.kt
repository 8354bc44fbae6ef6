package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data is nullable, so callers must handle a reply without it.
 */
class SaveWorkOrderDto(
    val Data: SaveWorkOrderDataDto?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?,
): BaseResponseDto()

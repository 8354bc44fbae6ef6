package no.qualebex.collectorpro.domain.network.retrofit.objectdb

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data is nullable; both OdbService calls parse into this wrapper.
 */
class OdbDataChangedSetDto(
    val Data: OdbDataChangedSetDataDto?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

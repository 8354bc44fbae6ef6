package no.qualebex.collectorpro.domain.network.retrofit.car

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data may be null, so check ResponseStatus and Message before reading it.
 */
data class CarRetrievalDto(
    val Data: CarRetrievalDataDto?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

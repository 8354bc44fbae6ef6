package no.qualebex.collectorpro.domain.network.retrofit.car

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

data class CarPositionUpdateDto(
    val Data: CarPositionUpdateDataDto?,

    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

package no.qualebex.collectorpro.domain.network.retrofit.car

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

data class CarLoginDto(
    val Data: CarLoginDataDto?,

    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

package no.qualebex.collectorpro.domain.network.retrofit.car

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

data class CarLogoutDto(
    val Data: CarLogoutDataDto?,

    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

package no.qualebex.collectorpro.domain.network.retrofit.car

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

class CarChangeDto(
    val Data: CarChangeDataDto?,

    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

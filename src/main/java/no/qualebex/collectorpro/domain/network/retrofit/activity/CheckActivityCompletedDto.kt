package no.qualebex.collectorpro.domain.network.retrofit.activity

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

class CheckActivityCompletedDto(
    val Data: Boolean?,

    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

package no.qualebex.collectorpro.domain.network.retrofit.activity

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Not a data class, so instances compare by reference only.
 */
class CheckVehicleDto(
    val Data: Boolean?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

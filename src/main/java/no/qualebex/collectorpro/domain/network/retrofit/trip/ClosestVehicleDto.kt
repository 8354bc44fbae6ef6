package no.qualebex.collectorpro.domain.network.retrofit.trip

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data may be absent, which makes the closest-vehicle details optional.
 */
class ClosestVehicleDto(
    val Data: ClosestVehicleDataDto?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

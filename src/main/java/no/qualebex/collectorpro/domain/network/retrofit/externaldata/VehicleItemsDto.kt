package no.qualebex.collectorpro.domain.network.retrofit.externaldata

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Wraps the vehicle item list with the shared response fields from BaseResponseDto.
 */
class VehicleItemsDto(
    val Data: VehicleItemsDataDto?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

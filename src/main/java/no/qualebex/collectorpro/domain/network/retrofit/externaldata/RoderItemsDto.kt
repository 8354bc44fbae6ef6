package no.qualebex.collectorpro.domain.network.retrofit.externaldata

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * The roder list is Data.Data, and both levels are nullable.
 */
class RoderItemsDto(
    val Data: RoderItemsDataDto?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

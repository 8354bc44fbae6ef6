package no.qualebex.collectorpro.domain.network.retrofit.externaldata

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * The activity list is Data.Data, and either level may be null.
 */
class ActivityItemsDto(
    val Data: ActivityItemsDataDto?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

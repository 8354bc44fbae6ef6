package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data may be null even when the other response fields are set.
 */
class DownloadWorkOrdersDto(
    val Data: DownloadWorkOrdersDataDto?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

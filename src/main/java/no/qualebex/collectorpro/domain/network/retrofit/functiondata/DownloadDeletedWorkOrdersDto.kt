package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Not a data class, so no generated equals or copy; Data may be null.
 */
class DownloadDeletedWorkOrdersDto(
    val Data:DownloadDeletedWorkOrdersDataDto?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data is nullable, so callers must null-check it before reading FunctionData.
 */
class DownloadWorkOrderDataDto(
    val Data: DownloadWorkOrderDataDataDto?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

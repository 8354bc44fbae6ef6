package no.qualebex.collectorpro.domain.network.retrofit.roaddb

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data is nullable, so a parsed response can still carry no download details.
 */
class CountiesDownloadV2Dto(
    val Data: CountiesDownloadDataDto?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

package no.qualebex.collectorpro.domain.network.retrofit.county

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data is nullable, so treat null apart from false when reading the result.
 */
class NvdbUpdatesDownloadCompletedV2Dto(
    val Data: Boolean?,

    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
): BaseResponseDto()

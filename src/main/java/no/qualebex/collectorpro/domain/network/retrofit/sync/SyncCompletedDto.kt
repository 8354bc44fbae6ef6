package no.qualebex.collectorpro.domain.network.retrofit.sync

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data is nullable, so callers must handle a body that has no result.
 */
class SyncCompletedDto(
    val Data: Boolean?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

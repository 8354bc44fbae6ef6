package no.qualebex.collectorpro.domain.network.retrofit.sync

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data is a nullable Boolean, so null must be handled apart from false.
 */
class SyncUpdatesAvailableDto(
    val Data: Boolean?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

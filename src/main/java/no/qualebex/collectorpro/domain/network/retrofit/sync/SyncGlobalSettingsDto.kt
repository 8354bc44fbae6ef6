package no.qualebex.collectorpro.domain.network.retrofit.sync

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data may be null even when the HTTP call succeeds.
 */
class SyncGlobalSettingsDto(
    val Data: SyncGlobalSettingsDataDto?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

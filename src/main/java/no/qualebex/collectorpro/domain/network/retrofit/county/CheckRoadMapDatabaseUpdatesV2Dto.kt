package no.qualebex.collectorpro.domain.network.retrofit.county

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data is a nullable Boolean, so a missing value must be handled apart from false.
 */
class CheckRoadMapDatabaseUpdatesV2Dto(
    val Data: Boolean?,

    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
): BaseResponseDto()

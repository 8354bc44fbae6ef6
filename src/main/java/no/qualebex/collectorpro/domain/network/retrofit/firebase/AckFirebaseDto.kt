package no.qualebex.collectorpro.domain.network.retrofit.firebase

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data is a nullable Boolean, so null stays distinct from false.
 */
class AckFirebaseDto(
    val Data: Boolean?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?
) : BaseResponseDto()

package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data is a nullable list, so check for null before iterating it.
 */
class UpdateStatusDto(
    val Data: List<UpdateStatusDataDto>?,
    override var ResponseGuid: String,
    override var ResponseStatus: Int,
    override var Message: String?,
): BaseResponseDto()

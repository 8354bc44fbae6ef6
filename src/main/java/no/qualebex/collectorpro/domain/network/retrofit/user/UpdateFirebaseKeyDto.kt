package no.qualebex.collectorpro.domain.network.retrofit.user

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data is nullable, so check it before reading.
 */
class UpdateFirebaseKeyDto(val Data: Boolean?,
                           override var ResponseGuid:String,
                           override var ResponseStatus:Int,
                           override var Message: String?): BaseResponseDto() {
}

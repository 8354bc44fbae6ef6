package no.qualebex.collectorpro.domain.network.retrofit.user

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data is nullable, so callers must handle its absence even when the HTTP call succeeds.
 */
class LogOffDto(val Data: Boolean?,
                override var ResponseGuid:String,
                override var ResponseStatus:Int,
                override var Message: String?): BaseResponseDto() {
}

package no.qualebex.collectorpro.domain.network.retrofit.user

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Login details are usable only when Data is non-null.
 */
class LoginDto(val Data: LoginDataDto?,
               override var ResponseGuid:String,
               override var ResponseStatus:Int,
               override var Message: String?): BaseResponseDto() {
}

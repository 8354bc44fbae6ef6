/*
 * Response envelope returned by UserService.login, wrapping the user payload.
 */
package no.qualebex.collectorpro.domain.network.retrofit.user

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data is nullable, so callers check it before reading any LoginDataDto field.
 */
class LoginDto(@SerializedName("Data") val data: LoginDataDto?,
               @SerializedName("ResponseGuid") override var responseGuid:String,
               @SerializedName("ResponseStatus") override var responseStatus:Int,
               @SerializedName("Message") override var message: String?): BaseResponseDto() {
}

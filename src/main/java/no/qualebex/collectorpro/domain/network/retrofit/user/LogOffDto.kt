/*
 * Gson-mapped envelope for the log-off reply, with the shared response fields overriding those of
 * BaseResponseDto.
 */
package no.qualebex.collectorpro.domain.network.retrofit.user

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * A missing Data field leaves data null rather than false.
 */
class LogOffDto(@SerializedName("Data") val data: Boolean?,
                @SerializedName("ResponseGuid") override var responseGuid:String,
                @SerializedName("ResponseStatus") override var responseStatus:Int,
                @SerializedName("Message") override var message: String?): BaseResponseDto() {
}

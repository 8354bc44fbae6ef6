/*
 * Reply to the updateFirebaseKey call, sharing the common envelope fields of BaseResponseDto.
 */
package no.qualebex.collectorpro.domain.network.retrofit.user

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data is a nullable Boolean, so null, true and false are three distinct outcomes.
 */
class UpdateFirebaseKeyDto(@SerializedName("Data") val data: Boolean?,
                           @SerializedName("ResponseGuid") override var responseGuid:String,
                           @SerializedName("ResponseStatus") override var responseStatus:Int,
                           @SerializedName("Message") override var message: String?): BaseResponseDto() {
}

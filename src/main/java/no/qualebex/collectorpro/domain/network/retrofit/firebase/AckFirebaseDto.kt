/*
 * Gson-mapped reply to sendAckToServer in FirebaseRetrofitService. It carries a nullable Boolean
 * result next to the shared BaseResponseDto fields.
 */
package no.qualebex.collectorpro.domain.network.retrofit.firebase

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

class AckFirebaseDto(
    @SerializedName("Data") val data: Boolean?,
    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
) : BaseResponseDto()

/*
 * Wraps the reply returned by both OdbService calls, adding a nullable changed-set payload to the
 * guid, status and message from BaseResponseDto.
 */
package no.qualebex.collectorpro.domain.network.retrofit.objectdb

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

class OdbDataChangedSetDto(
    @SerializedName("Data") val data: OdbDataChangedSetDataDto?,
    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
) : BaseResponseDto()

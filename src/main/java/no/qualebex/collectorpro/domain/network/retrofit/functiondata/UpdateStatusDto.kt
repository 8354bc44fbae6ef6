/*
 * Gson decodes the status-update reply into this type, filling the BaseResponseDto fields and a
 * list of results.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

/**
 * Data is nullable, so callers must handle a missing list as well as an empty one.
 */
class UpdateStatusDto(
    @SerializedName("Data") val data: List<UpdateStatusDataDto>?,
    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?,
): BaseResponseDto()

/*
 * Holds the reply of getNvdbObjects, where each inner list is the attribute entries of one object,
 * beside the BaseResponseDto status fields.
 */
package no.qualebex.collectorpro.domain.network.retrofit.nvdb

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

class NvdbObjectsDto(
    @SerializedName("Data") val data: List<List<NvdbObjectDataDto>>?,
    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
) : BaseResponseDto()

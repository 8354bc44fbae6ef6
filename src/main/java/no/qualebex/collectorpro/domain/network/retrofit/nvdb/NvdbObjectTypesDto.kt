/*
 * Wraps the type list from getNvdbObjectTypes together with the guid, status and message fields
 * that BaseResponseDto declares.
 */
package no.qualebex.collectorpro.domain.network.retrofit.nvdb

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

class NvdbObjectTypesDto(
    @SerializedName("Data") val data: List<NvdbObjectTypeDataDto>?,
    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
) : BaseResponseDto()

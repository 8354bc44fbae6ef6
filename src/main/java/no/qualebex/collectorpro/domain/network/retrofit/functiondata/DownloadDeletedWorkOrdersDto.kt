/*
 * Describes a reply whose JSON keys map to properties through @SerializedName. Data may be null,
 * and the other three properties override BaseResponseDto members.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

class DownloadDeletedWorkOrdersDto(
    @SerializedName("Data") val data:DownloadDeletedWorkOrdersDataDto?,
    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
) : BaseResponseDto()

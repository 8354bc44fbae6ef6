/*
 * Envelope for a work-orders reply. Data is a nullable DownloadWorkOrdersDataDto, while
 * ResponseGuid, ResponseStatus and Message override the BaseResponseDto members.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

class DownloadWorkOrdersDto(
    @SerializedName("Data") val data: DownloadWorkOrdersDataDto?,
    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
) : BaseResponseDto()

/*
 * Gson fills Data, ResponseGuid, ResponseStatus and Message from the matching keys. The last three
 * override BaseResponseDto members, and Data stays nullable.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

class DownloadWorkOrderDataDto(
    @SerializedName("Data") val data: DownloadWorkOrderDataDataDto?,
    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
) : BaseResponseDto()

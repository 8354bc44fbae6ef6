/*
 * Wraps the road map database download reply in the response envelope; Data is nullable, so
 * callers check it before reading the download URL.
 */
package no.qualebex.collectorpro.domain.network.retrofit.roaddb

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

class CountiesDownloadV2Dto(
    @SerializedName("Data") val data: CountiesDownloadDataDto?,
    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
) : BaseResponseDto()

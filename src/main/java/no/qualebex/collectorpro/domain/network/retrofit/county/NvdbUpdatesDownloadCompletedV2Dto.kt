/*
 * Response for the download-completed notice, shaped like CheckRoadMapDatabaseUpdatesV2Dto: a
 * nullable Boolean Data plus envelope keys overriding BaseResponseDto.
 */
package no.qualebex.collectorpro.domain.network.retrofit.county

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

class NvdbUpdatesDownloadCompletedV2Dto(
    @SerializedName("Data") val data: Boolean?,

    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
): BaseResponseDto()

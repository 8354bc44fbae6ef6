/*
 * Response for the road map update check: Data is a nullable Boolean, so an absent key gives null
 * rather than false, and the envelope keys override BaseResponseDto properties.
 */
package no.qualebex.collectorpro.domain.network.retrofit.county

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

class CheckRoadMapDatabaseUpdatesV2Dto(
    @SerializedName("Data") val data: Boolean?,

    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
): BaseResponseDto()

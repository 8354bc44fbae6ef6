/*
 * Response of the activity list endpoint; the activities sit two levels deep, at data.data, and
 * both levels are nullable, so callers must handle null at each step.
 */
package no.qualebex.collectorpro.domain.network.retrofit.externaldata

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

class ActivityItemsDto(
    @SerializedName("Data") val data: ActivityItemsDataDto?,
    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
) : BaseResponseDto()

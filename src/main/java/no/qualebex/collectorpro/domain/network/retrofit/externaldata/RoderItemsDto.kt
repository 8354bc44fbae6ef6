/*
 * Response of the roder list endpoint; items sit at data.data, both levels nullable, and the
 * envelope keys override BaseResponseDto properties.
 */
package no.qualebex.collectorpro.domain.network.retrofit.externaldata

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

class RoderItemsDto(
    @SerializedName("Data") val data: RoderItemsDataDto?,
    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
) : BaseResponseDto()

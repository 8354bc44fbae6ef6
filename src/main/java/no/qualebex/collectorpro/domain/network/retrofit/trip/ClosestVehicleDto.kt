/*
 * Wraps the closest-vehicle reply in the response envelope; both Data and each field inside it are
 * nullable, so check each before use.
 */
package no.qualebex.collectorpro.domain.network.retrofit.trip

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

class ClosestVehicleDto(
    @SerializedName("Data") val data: ClosestVehicleDataDto?,
    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
) : BaseResponseDto()

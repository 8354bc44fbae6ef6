/*
 * Holds the vehicle check response, shaped like the completion check one: a nullable Boolean Data
 * plus envelope fields overriding BaseResponseDto members, all bound by Gson key names.
 */
package no.qualebex.collectorpro.domain.network.retrofit.activity

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

class CheckVehicleDto(
    @SerializedName("Data") val data: Boolean?,
    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
) : BaseResponseDto()

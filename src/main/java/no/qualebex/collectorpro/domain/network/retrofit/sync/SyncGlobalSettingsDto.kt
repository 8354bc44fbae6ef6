/*
 * Wraps the global settings reply in the response envelope; Data is nullable, so version fields
 * are reachable only after a null check.
 */
package no.qualebex.collectorpro.domain.network.retrofit.sync

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

class SyncGlobalSettingsDto(
    @SerializedName("Data") val data: SyncGlobalSettingsDataDto?,
    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
) : BaseResponseDto()

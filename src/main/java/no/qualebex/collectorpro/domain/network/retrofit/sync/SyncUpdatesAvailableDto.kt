/*
 * Holds the check-for-updates reply in the response envelope; Data is a nullable Boolean, so
 * callers must treat null apart from false.
 */
package no.qualebex.collectorpro.domain.network.retrofit.sync

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

class SyncUpdatesAvailableDto(
    @SerializedName("Data") val data: Boolean?,
    @SerializedName("ResponseGuid") override var responseGuid: String,
    @SerializedName("ResponseStatus") override var responseStatus: Int,
    @SerializedName("Message") override var message: String?
) : BaseResponseDto()

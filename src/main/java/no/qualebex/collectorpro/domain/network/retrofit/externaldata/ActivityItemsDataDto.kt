/*
 * Inner Data wrapper: a Status code and a nullable list of activity items.
 */
package no.qualebex.collectorpro.domain.network.retrofit.externaldata

import com.google.gson.annotations.SerializedName

data class ActivityItemsDataDto(
    @SerializedName("Status") val status: Int,
    @SerializedName("Data") val data: List<ActivityItemDataDto>?
)

/*
 * Wraps the "DeletedData" list, which has one DeletedWorkOrderDataDto per deleted work order.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import com.google.gson.annotations.SerializedName

data class DownloadDeletedWorkOrdersDataDto(
    @SerializedName("DeletedData") val deletedData: List<DeletedWorkOrderDataDto>
)

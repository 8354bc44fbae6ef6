/*
 * Reply payload listing WorkOrderDto entries beside the LastModifiedDate string, each bound
 * through its @SerializedName key.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import com.google.gson.annotations.SerializedName

data class DownloadWorkOrdersDataDto(
    @SerializedName("LastModifiedDate") val lastModifiedDate: String,
    @SerializedName("WorkOrders") val workOrders: List<WorkOrderDto>
)

package no.qualebex.collectorpro.domain.network.retrofit.functiondata

/**
 * LastModifiedDate is unparsed text; WorkOrders is non-null but may be empty.
 */
data class DownloadWorkOrdersDataDto(
    val LastModifiedDate: String,
    val WorkOrders: List<WorkOrderDto>
)

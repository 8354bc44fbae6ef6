package no.qualebex.collectorpro.domain.network.retrofit.functiondata

/**
 * Property names match the JSON keys exactly. Dates stay unparsed strings, and Description is the
 * only field typed nullable.
 */
data class WorkOrderDto(
    val Id: Int,
    val FunctionId: Int,
    val Title: String,
    val Description: String?,
    val UniqueId: String,
    val CreatedUserId: Int,
    val CreatedDate: String,
    val ModifiedDate: String,
    val Status: Int,
    val AssignedUserIds: List<Int>,
    val EstimatedStartDate: String,
    val EstimatedEndDate: String,
    val ProjectId: Int,
    val Preview: List<PreviewDto>,
    val FunctionDataFiles: List<DataFileDto>
)

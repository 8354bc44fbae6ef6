/*
 * Request body in which every property is nullable except DataSet. With no @SerializedName, a Gson
 * serializer writes these capitalized property names directly as the JSON keys.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

data class FunctionDataRequestBodyDto(
    val Guid: String?,
    val FunctionId: Int?,
    val FunctionType: Int?,
    val Title: String?,
    val Description: String?,
    val StartDate: String?,
    val EndDate: String?,
    val CreatedDate: String?,
    val Inspection: String?,
    val ProjectId: String?,
    val DataSet: List<DataSetRequestBodyDto>
)

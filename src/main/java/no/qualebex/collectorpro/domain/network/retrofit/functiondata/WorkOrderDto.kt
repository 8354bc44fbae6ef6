package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import com.google.gson.annotations.SerializedName

/**
 * Serialized names match the JSON keys exactly. Dates stay unparsed strings, and Description is the
 * only field typed nullable.
 */
data class WorkOrderDto(
    @SerializedName("Id") val id: Int,
    @SerializedName("FunctionId") val functionId: Int,
    @SerializedName("Title") val title: String,
    @SerializedName("Description") val description: String?,
    @SerializedName("UniqueId") val uniqueId: String,
    @SerializedName("CreatedUserId") val createdUserId: Int,
    @SerializedName("CreatedDate") val createdDate: String,
    @SerializedName("ModifiedDate") val modifiedDate: String,
    @SerializedName("Status") val status: Int,
    @SerializedName("AssignedUserIds") val assignedUserIds: List<Int>,
    @SerializedName("EstimatedStartDate") val estimatedStartDate: String,
    @SerializedName("EstimatedEndDate") val estimatedEndDate: String,
    @SerializedName("ProjectId") val projectId: Int,
    @SerializedName("Preview") val preview: List<PreviewDto>,
    @SerializedName("FunctionDataFiles") val functionDataFiles: List<DataFileDto>
)

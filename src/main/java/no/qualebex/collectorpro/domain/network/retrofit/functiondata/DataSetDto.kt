/*
 * Gson model of one downloaded data set. It holds an index, a form id, a priority, a list of
 * DataFieldDataDto entries and a preview string.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import com.google.gson.annotations.SerializedName

data class DataSetDto (
    @SerializedName("Index") val index: Long,
    @SerializedName("FormId") val formId: Int,
    @SerializedName("Priority") val priority: Int,
    @SerializedName("DataFieldData") val dataFieldData: List<DataFieldDataDto>,
    @SerializedName("Preview") val preview: String
)

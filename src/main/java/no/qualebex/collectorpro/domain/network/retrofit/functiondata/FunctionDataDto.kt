/*
 * Record holding a Guid, an integer FunctionId and a DataSet list, read from the named JSON keys.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import com.google.gson.annotations.SerializedName

data class FunctionDataDto(
    @SerializedName("Guid") val guid: String,
    @SerializedName("FunctionId") val functionId: Int,
    @SerializedName("DataSet") val dataSet: List<DataSetDto>
)

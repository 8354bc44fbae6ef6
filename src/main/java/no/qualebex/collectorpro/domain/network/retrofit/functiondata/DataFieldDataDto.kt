/*
 * Gson model of one field entry in DataSetDto.dataFieldData. Its value is a String whatever its
 * DataFieldTypeId is.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import com.google.gson.annotations.SerializedName

data class DataFieldDataDto (
    @SerializedName("DataFieldId") val dataFieldId: Long,
    @SerializedName("DataFieldTypeId") val dataFieldTypeId: Int,
    @SerializedName("Value") val value: String
)

/*
 * One changed row, with Qtype as a raw int and RowData as an untyped Gson JsonObject.
 */
package no.qualebex.collectorpro.domain.network.retrofit.objectdb

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class OdbDataChangedSetTableDataDto(
    @SerializedName("Qtype") val qtype: Int,
    @SerializedName("RowData") val rowData: JsonObject
)

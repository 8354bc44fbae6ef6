/*
 * Groups the changed rows of one named table within a changed-set payload.
 */
package no.qualebex.collectorpro.domain.network.retrofit.objectdb

import com.google.gson.annotations.SerializedName

data class OdbDataChangedSetTableDto(
    @SerializedName("Table") val table: String,
    @SerializedName("TableData") val tableData: List<OdbDataChangedSetTableDataDto>
)

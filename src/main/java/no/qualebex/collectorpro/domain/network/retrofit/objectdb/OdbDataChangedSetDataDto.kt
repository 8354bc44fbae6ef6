/*
 * Holds one changed-set payload: its Version number and the changes grouped per table.
 */
package no.qualebex.collectorpro.domain.network.retrofit.objectdb

import com.google.gson.annotations.SerializedName

data class OdbDataChangedSetDataDto(
    @SerializedName("Version") val version: Int,
    @SerializedName("Data") val data: List<OdbDataChangedSetTableDto>
)

package no.qualebex.collectorpro.domain.network.retrofit.objectdb

import com.google.gson.JsonObject

/**
 * RowData stays a raw Gson JsonObject, since its columns differ per table.
 */
data class OdbDataChangedSetTableDataDto(
    val Qtype: Int,
    val RowData: JsonObject
)

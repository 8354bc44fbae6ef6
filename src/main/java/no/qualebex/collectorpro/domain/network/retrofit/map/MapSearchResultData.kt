package no.qualebex.collectorpro.domain.network.retrofit.map

import com.google.gson.JsonObject

/**
 * Function and FunctionType come back as Int here, though the criteria send them as String.
 */
data class MapSearchResultData(
    val LookupId: Int,
    val DataGuid: String,
    val DataId: Int,
    val CompanyId: Int,
    val User: String,
    val SavedDate: String,
    val Function: Int,
    val FunctionType: Int,
    val Lat: Double,
    val Lon: Double,
    val Status: Int,
    val MapInfo: JsonObject
)

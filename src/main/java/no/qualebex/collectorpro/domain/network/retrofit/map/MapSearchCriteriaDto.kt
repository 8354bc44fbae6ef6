/*
 * Describes one map search criterion; Gson writes property names unchanged as JSON keys.
 */
package no.qualebex.collectorpro.domain.network.retrofit.map

import com.google.gson.JsonObject

data class MapSearchCriteriaDto(
    val Id: String,
    val FunctionType: String,
    val Function: String,
    val Criteria: JsonObject
)

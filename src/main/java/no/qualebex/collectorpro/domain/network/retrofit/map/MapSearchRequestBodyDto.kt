/*
 * Request body for a map search, carrying a list of criteria.
 */
package no.qualebex.collectorpro.domain.network.retrofit.map

data class MapSearchRequestBodyDto(
    val Key: String,
    val NeedImageHeader: Boolean,
    val CriteriaList: List<MapSearchCriteriaDto>,
    val Coordinate: String
)

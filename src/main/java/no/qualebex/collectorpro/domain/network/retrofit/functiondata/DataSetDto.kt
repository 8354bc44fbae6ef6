package no.qualebex.collectorpro.domain.network.retrofit.functiondata

/**
 * Downloaded data set; unlike the request body, Preview and DataFieldData are non-null here.
 */
data class DataSetDto (
    val Index: Long,
    val FormId: Int,
    val Priority: Int,
    val DataFieldData: List<DataFieldDataDto>,
    val Preview: String
)

package no.qualebex.collectorpro.domain.network.retrofit.objectdb

/**
 * Rows for one named Table, kept in the order the response lists them.
 */
data class OdbDataChangedSetTableDto(
    val Table: String,
    val TableData: List<OdbDataChangedSetTableDataDto>
)

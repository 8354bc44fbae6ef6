package no.qualebex.collectorpro.domain.network.retrofit.objectdb

/**
 * Per-table change lists together with the Version they belong to.
 */
data class OdbDataChangedSetDataDto(
    val Version: Int,
    val Data: List<OdbDataChangedSetTableDto>
)

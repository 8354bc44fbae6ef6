package no.qualebex.collectorpro.domain.network.retrofit.externaldata

/**
 * Unlike ActivityItemsDataDto there is no Status field, and the list may be null.
 */
data class RoderItemsDataDto (
    val Data: List<RoderItemDataDto>?
)

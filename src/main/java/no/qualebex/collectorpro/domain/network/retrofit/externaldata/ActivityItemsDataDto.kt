package no.qualebex.collectorpro.domain.network.retrofit.externaldata

/**
 * This nested Status is separate from the outer ResponseStatus, and the list may be null.
 */
data class ActivityItemsDataDto(
    val Status: Int,
    val Data: List<ActivityItemDataDto>?
)

package no.qualebex.collectorpro.domain.network.retrofit.functiondata

/**
 * Identifies a single deleted work order only by its Guid string.
 */
data class DeletedWorkOrderDataDto (
    val Guid: String
)

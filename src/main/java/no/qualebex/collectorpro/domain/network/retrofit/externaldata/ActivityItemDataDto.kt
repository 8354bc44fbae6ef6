package no.qualebex.collectorpro.domain.network.retrofit.externaldata

/**
 * Field names mirror the response keys, including the all-caps ID.
 */
data class ActivityItemDataDto(
    val ID: Int,
    val Description: String,
    val ShowAmount: Int
)

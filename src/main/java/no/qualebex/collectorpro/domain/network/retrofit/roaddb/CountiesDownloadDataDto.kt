package no.qualebex.collectorpro.domain.network.retrofit.roaddb

/**
 * Capitalized property names are kept as they stand, with no serialized-name mapping here.
 */
data class CountiesDownloadDataDto(
    val Status: Boolean,
    val DownloadUrl: String
)

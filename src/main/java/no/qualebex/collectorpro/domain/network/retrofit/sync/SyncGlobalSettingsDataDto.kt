package no.qualebex.collectorpro.domain.network.retrofit.sync

/**
 * Both versions arrive as strings, and any comparison between them is left to callers.
 */
data class SyncGlobalSettingsDataDto(
    val LatestVersion: String,
    val MinimumVersion: String
)

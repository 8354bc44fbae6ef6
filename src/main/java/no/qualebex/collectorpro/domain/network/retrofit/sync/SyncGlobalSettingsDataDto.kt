/*
 * Holds the latest and minimum version strings from the global settings reply, unparsed.
 */
package no.qualebex.collectorpro.domain.network.retrofit.sync

import com.google.gson.annotations.SerializedName

data class SyncGlobalSettingsDataDto(
    @SerializedName("LatestVersion") val latestVersion: String,
    @SerializedName("MinimumVersion") val minimumVersion: String
)

/*
 * Gson fills one attribute entry of an object here; Value may be null when the reply omits it.
 */
package no.qualebex.collectorpro.domain.network.retrofit.nvdb

import com.google.gson.annotations.SerializedName

data class NvdbObjectDataDto(
    @SerializedName("Identifier") val identifier: String,
    @SerializedName("Name") val name: String,
    @SerializedName("Value") val value: String?
)

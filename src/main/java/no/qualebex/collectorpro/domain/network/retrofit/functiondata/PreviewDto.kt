package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import com.google.gson.annotations.SerializedName

/**
 * The serialized names, not the property names, serve as JSON keys.
 */
data class PreviewDto(@SerializedName("DfId") val dfId: Int, @SerializedName("Title") val title: String, @SerializedName("Value") val value: String)

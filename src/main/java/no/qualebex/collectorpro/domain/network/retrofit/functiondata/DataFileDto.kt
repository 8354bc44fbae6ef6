/*
 * Gson model of one file entry. It has a numeric id and a type code, plus a short name and a full
 * name.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import com.google.gson.annotations.SerializedName

data class DataFileDto (
    @SerializedName("Id") val id: Int,
    @SerializedName("FileName") val fileName: String,
    @SerializedName("FullName") val fullName: String,
    @SerializedName("Type") val type: Int
)

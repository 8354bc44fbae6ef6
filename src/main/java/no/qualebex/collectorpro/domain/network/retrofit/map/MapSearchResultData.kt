/*
 * One map search hit with its saved dates left as strings and its coordinates as Lat/Lon doubles.
 * MapInfo stays a raw JsonObject for callers to read. Function and FunctionType arrive as integers
 * here, unlike the string fields in the criteria.
 */
package no.qualebex.collectorpro.domain.network.retrofit.map

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Serialized names must match the response keys exactly, or Gson leaves those fields unset.
 */
data class MapSearchResultData(
    @SerializedName("LookupId") val lookupId: Int,
    @SerializedName("DataGuid") val dataGuid: String,
    @SerializedName("DataId") val dataId: Int,
    @SerializedName("CompanyId") val companyId: Int,
    @SerializedName("User") val user: String,
    @SerializedName("SavedDate") val savedDate: String,
    @SerializedName("Function") val function: Int,
    @SerializedName("FunctionType") val functionType: Int,
    @SerializedName("Lat") val lat: Double,
    @SerializedName("Lon") val lon: Double,
    @SerializedName("Status") val status: Int,
    @SerializedName("MapInfo") val mapInfo: JsonObject
)

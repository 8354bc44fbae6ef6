/*
 * Declares two Retrofit calls: one lists object types around a point, the other fetches objects
 * for a url.
 */
package no.qualebex.collectorpro.domain.network.retrofit.nvdb

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface NvdbService {

    /**
     * Each value travels as a query string, so the caller formats coordinates; radius is sent as
     * distanceInMeters.
     */
    @GET("nvdbobject/getNvdbObjectTypes")
    suspend fun getNvdbObjectTypes(
        @Query("key") key: String,
        @Query("lat") lat: String,
        @Query("lon") lon: String,
        @Query("distanceInMeters") radius: String
    ): Response<NvdbObjectTypesDto>

    /**
     * Response keeps the HTTP status, so non-2xx replies don't throw.
     */
    @GET("nvdbobject/getNvdbObjects")
    suspend fun getNvdbObjects(
        @Query("key") key: String,
        @Query("url") url: String
    ): Response<NvdbObjectsDto>
}

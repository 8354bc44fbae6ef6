/*
 * Declares the suspending Retrofit GET for the road map database download reply.
 */
package no.qualebex.collectorpro.domain.network.retrofit.roaddb

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface RoadDbService {

    /**
     * Retrofit leaves a null counties value out of the query.
     */
    @GET("county/RoadMapDatabaseDownloadV2")
    suspend fun getRoadMapDatabaseDownloadUrl(
        @Query("key") key: String,
        @Query("counties") counties: String?
    ): Response<CountiesDownloadV2Dto>
}

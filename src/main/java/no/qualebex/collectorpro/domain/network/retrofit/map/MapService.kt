/*
 * Retrofit endpoint that posts a map search request.
 */
package no.qualebex.collectorpro.domain.network.retrofit.map

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface MapService {
    /**
     * The caller checks the Response wrapper's HTTP status itself.
     */
    @POST("map/Search")
    suspend fun getLookupData(@Body body: MapSearchRequestBodyDto): Response<MapSearchResultDto>
}

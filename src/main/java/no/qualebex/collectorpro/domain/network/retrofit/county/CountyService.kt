/*
 * Declares two county endpoints that return a Retrofit Call instead of suspending, so callers must
 * execute or enqueue each Call themselves; both send only the key.
 */
package no.qualebex.collectorpro.domain.network.retrofit.county

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface CountyService {

    @GET("county/CheckRoadMapDatabaseupdatesV2")
    fun checkRoadMapDatabaseUpdates(
        @Query("key") key: String
    ): Call<CheckRoadMapDatabaseUpdatesV2Dto>

    @GET("county/NvdbUpdatesDownloadCompletedV2")
    fun nvdbUpdatesDownloadCompleted(
        @Query("key") key: String
    ): Call<NvdbUpdatesDownloadCompletedV2Dto>

}

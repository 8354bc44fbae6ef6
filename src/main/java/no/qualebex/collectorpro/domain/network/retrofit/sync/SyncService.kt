/*
 * Declares three suspending Retrofit GETs, each sending the key as a query parameter; Response
 * wrapping returns non-2xx statuses as values, not exceptions.
 */
package no.qualebex.collectorpro.domain.network.retrofit.sync

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface SyncService {

    @GET("sync/checkforupdates")
    suspend fun checkForUpdates(@Query("key") key: String): Response<SyncUpdatesAvailableDto>

    @GET("sync/synccompleted")
    suspend fun notifySyncCompleted(@Query("key") key: String): Response<SyncCompletedDto>

    @GET("misc/GetGlobalSettings")
    suspend fun getGlobalSettings(@Query("key") key: String): Response<SyncGlobalSettingsDto>
}

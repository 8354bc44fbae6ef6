/*
 * Declares two suspending Retrofit GET calls under Activity. Each call sends the key plus one
 * identifier as query parameters. It returns the raw Response, so callers can check the HTTP
 * status before reading the parsed body.
 */
package no.qualebex.collectorpro.domain.network.retrofit.activity

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface ActivityService {
    @GET("Activity/checkVehicle")
    suspend fun checkVehicle(
        @Query(value = "key") key: String,
        @Query(value = "vehicleId") vehicleId: Int
    ): Response<CheckVehicleDto>

    @GET("Activity/checkActivityCompleted")
    suspend fun checkActivityCompleted(
        @Query(value = "key") key: String,
        @Query(value = "activityWorkId") activityWorkId: String
    ): Response<CheckActivityCompletedDto>
}

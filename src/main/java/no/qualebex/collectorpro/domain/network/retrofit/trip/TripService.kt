package no.qualebex.collectorpro.domain.network.retrofit.trip

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface TripService {

    /**
     * The vehicle closest to the given position, for the trip tracking's vehicle geofence.
     */
    @GET("Trip/GetClosestVehicle")
    suspend fun getClosestVehicle(
        @Query("key") key: String,
        @Query("lat") lat: Double,
        @Query("lon") lon: Double
    ) : Response<ClosestVehicleDto>
}

/*
 * Declares the vehicle endpoints as Retrofit suspend calls, each sending the key as a query
 * parameter and returning a Response around its own DTO, so callers must check the HTTP result
 * before reading the body.
 */
package no.qualebex.collectorpro.domain.network.retrofit.car

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface CarService {

    @GET("Vehicle/Getdata")
    suspend fun retrieveVehicleData(
        @Query("key") key: String,
        @Query("companyId") companyId: Int
    ) : Response<CarRetrievalDto>

    /**
     * Shares the Vehicle/Login path with login; only the query parameters sent differ, and
     * Retrofit leaves out null position values.
     */
    @GET("Vehicle/Login")
    suspend fun loginMobile(
        @Query("key") key: String,
        @Query("loginType") loginType: Int,
        @Query("position") position: String?,
        @Query("positionDate") positionDate: String?
    ) : Response<CarLoginDto>

    @GET("Vehicle/Login")
    suspend fun login(
        @Query("key") key: String,
        @Query("vehicleId") vehicleId: Int,
        @Query("isDriver") isDriver: Boolean,
        @Query("projectId") projectId: String?,
        @Query("loginType") loginType: Int,
        @Query("isKickOff") isKickOff: Boolean
    ) : Response<CarLoginDto>

    /**
     * vehicleId is nullable, so Retrofit leaves it out of the URL when null.
     */
    @GET("Vehicle/UpdateStatus")
    suspend fun changeStatus(
        @Query("key") key: String,
        @Query("vehicleLoginId") vehicleLoginId: Int,
        @Query("statusId") statusId: Int,
        @Query("vehicleId") vehicleId: Int?
    ) : Response<CarChangeDto>

    @GET("Vehicle/LogOff")
    suspend fun logout(
        @Query("key")key: String,
        @Query("vehicleLoginId") vehicleLoginId: Int,
    ) : Response<CarLogoutDto>

    /**
     * Sends the position against an existing vehicleLoginId.
     */
    @GET("Vehicle/updateposition")
    suspend fun updatePosition(
        @Query("key") key: String,
        @Query("vehicleLoginId") vehicleLoginId: Int,
        @Query("position") position: String?,
        @Query("positionDate") positionDate: String?
    ) : Response<CarPositionUpdateDto>

}

/*
 * Retrofit contract for the user endpoints. login and logOff suspend and return Response, while
 * the other two return Call objects that the caller must execute or enqueue.
 */
package no.qualebex.collectorpro.domain.network.retrofit.user

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface UserService {

    /**
     * With a Response return type, HTTP errors arrive as unsuccessful responses rather than as
     * exceptions.
     */
    @POST("user")
    suspend fun login(@Body loginRequestBodyDto: LoginRequestBodyDto ): Response<LoginDto>

    @GET("user/logoff")
    suspend fun logOff(@Query("key") key: String): Response<LogOffDto>

    @GET("user/updatefirebasekey")
    fun updateFirebaseKey(@Query("key") key: String, @Query("firebaseKey") firebaseKey: String): Call<UpdateFirebaseKeyDto>

    @POST("user/saveuserdevicedata")
    fun sendUserDeviceData(@Body requestData: UserDeviceDataRequestBodyDto): Call<UserDeviceDataDto>
}

/*
 * Retrofit declaration of one acknowledge endpoint. Callers suspend on it and get the raw
 * Response, so they can check the HTTP status before reading the AckFirebaseDto body.
 */
package no.qualebex.collectorpro.domain.network.retrofit.firebase

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface FirebaseRetrofitService {

    @POST("firebase/acknowledgeMessage")
    suspend fun sendAckToServer(
        @Body body: AckFirebaseRequestBody
    ): Response<AckFirebaseDto>

}

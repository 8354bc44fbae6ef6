/*
 * Logs the car out on the server with the stored vehicleLoginId and returns the response data, or
 * null if the body is missing or validateResponse rejects it.
 */
package no.qualebex.collectorpro.ui.carlogin

import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.car.CarLogoutDataDto

internal suspend fun CarLoginActivity.carLogoutRequest(): CarLogoutDataDto? {
    // If no vehicleLoginId is stored, 0 is sent.
    val response = carService.logout(
        auth.sesKey,
        runTimeConfig.getInt("vehicleLoginId", 0),
    )
    val body = response.body()
    return if (body != null && RetrofitNetworkManager.validateResponse(
            auth,
            "CarLoginActivity",
            response.code(),
            body.responseStatus,
            response.raw()
        )
    ) {
        body.data
    } else {
        null
    }
}

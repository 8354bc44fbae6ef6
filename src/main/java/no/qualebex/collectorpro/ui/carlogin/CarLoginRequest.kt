/*
 * Performs a car login on the server and returns the response data, or null when the body is
 * missing or RetrofitNetworkManager.validateResponse rejects the HTTP code, the body status or the
 * raw response.
 */
package no.qualebex.collectorpro.ui.carlogin

import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.car.CarLoginDataDto

internal suspend fun CarLoginActivity.carLoginRequest(
    loginType: Int,
    car: CarLoginActivity.Car?,
    isDriver: Boolean,
    projectId: String,
    isKickOff: Boolean
): CarLoginDataDto? {
    // Login type 3 is a mobile login that sends the stored position instead of a car
    val response = if (loginType == 3) {
        // If no position or time is stored under these keys, empty strings are sent instead.
        val position = runTimeConfig.getString("CarLoginPosition", "")
        val positionTime = runTimeConfig.getString("CarLoginPositionTime", "")
        carService.loginMobile(
            auth.sesKey,
            loginType,
            position,
            positionTime
        )
    } else {
        // Any login type other than 3 needs a non-null car, since car!! throws a
        // NullPointerException for null.
        carService.login(
            auth.sesKey,
            car!!.id,
            isDriver,
            projectId,
            loginType,
            isKickOff
        )
    }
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

/*
 * Sends the stored car position and its time for the current vehicleLoginId, and returns the
 * response data only when a body exists and validateResponse accepts it, otherwise null.
 */
package no.qualebex.collectorpro.ui.carlogin

import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.car.CarPositionUpdateDataDto

internal suspend fun CarLoginActivity.carPositionUpdateRequest(): CarPositionUpdateDataDto? {
    // Unset keys are still sent, as 0 for the id and as empty strings for the position and time.
    val response = carService.updatePosition(
        auth.sesKey,
        runTimeConfig.getInt("vehicleLoginId", 0),
        runTimeConfig.getString("CarLoginPosition", ""),
        runTimeConfig.getString("CarLoginPositionTime", "")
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

/*
 * Fetches vehicle data for the session's company and returns it, or null when the body is missing
 * or validateResponse rejects the response.
 */
package no.qualebex.collectorpro.ui.carlogin

import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.car.CarRetrievalDataDto

internal suspend fun CarLoginActivity.carRetrievalRequest(): CarRetrievalDataDto? {
    val response = carService.retrieveVehicleData(auth.sesKey, auth.companyId)
    val body = response.body()
    // The call tags itself as "CarLoginActivity", like the other car requests.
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

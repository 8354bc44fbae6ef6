package no.qualebex.collectorpro.ui.workeractivities

import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager

/**
 * Returns data only when a body exists and validateResponse accepts it; otherwise null. Throws if
 * auth or selectedCar is null.
 */
internal suspend fun WorkerActivitiesActivity.checkVehicleInUse(): Boolean? {
    val activityApiService = activityService
    val authInfo = auth!!
    val verifyResponse = activityApiService.checkVehicle(authInfo.sesKey, selectedCar!!.id)
    verifyResponse.body()?.apply {
        if (RetrofitNetworkManager.validateResponse(
                authInfo,
                "WorkerActivitiesActivity",
                verifyResponse.code(),
                responseStatus,
                verifyResponse.raw())
        ) {
            return data
        }
    }
    return null
}

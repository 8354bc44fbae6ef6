package no.qualebex.collectorpro.ui.workeractivities

import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager

/**
 * Returns data only when a body exists and validateResponse accepts it; otherwise null. Throws if
 * selectedCar is null.
 */
internal suspend fun WorkerActivitiesActivity.checkVehicleInUse(): Boolean? {
    val verifyResponse = activityService.checkVehicle(auth.sesKey, selectedCar!!.id)
    verifyResponse.body()?.apply {
        if (RetrofitNetworkManager.validateResponse(
                auth,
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

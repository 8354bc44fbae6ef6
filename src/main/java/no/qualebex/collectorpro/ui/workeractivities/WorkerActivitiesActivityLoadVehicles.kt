package no.qualebex.collectorpro.ui.workeractivities

import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.externaldata.VehicleItemsDataDto

/**
 * Fetches the vehicle list for the session's company. Returns it only when validateResponse
 * accepts the body; otherwise null.
 */
internal suspend fun WorkerActivitiesActivity.loadVehicles(): VehicleItemsDataDto? {
    val vehicleApiResponse = externalDataService.getVehicleList(auth.sesKey, auth.companyId)
    vehicleApiResponse.body()?.apply {
        if (RetrofitNetworkManager.validateResponse(
                auth,
                "WorkerActivitiesActivity",
                vehicleApiResponse.code(),
                responseStatus,
                vehicleApiResponse.raw())
        ) {
            return data
        }
    }
    return null
}

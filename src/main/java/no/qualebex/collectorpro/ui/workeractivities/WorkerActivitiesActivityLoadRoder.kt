package no.qualebex.collectorpro.ui.workeractivities

import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.externaldata.RoderItemsDataDto

/**
 * Fetches the roder list for the session's company. Returns it only when validateResponse accepts
 * the body; otherwise null.
 */
internal suspend fun WorkerActivitiesActivity.loadRoder(): RoderItemsDataDto? {
    val roderApiResponse = externalDataService.getRoderList(auth.sesKey, auth.companyId)
    roderApiResponse.body()?.apply {
        if (RetrofitNetworkManager.validateResponse(
                auth,
                "WorkerActivitiesActivity",
                roderApiResponse.code(),
                responseStatus,
                roderApiResponse.raw())
        ) {
            return data
        }
    }
    return null
}

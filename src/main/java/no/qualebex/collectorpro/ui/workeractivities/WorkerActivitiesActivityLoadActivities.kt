package no.qualebex.collectorpro.ui.workeractivities

import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.externaldata.ActivityItemsDataDto

/**
 * Fetches the activity list for the session's company. Returns it only when validateResponse
 * accepts the body; otherwise null.
 */
internal suspend fun WorkerActivitiesActivity.loadActivities(): ActivityItemsDataDto? {
    val activitiesApiResponse = externalDataService.getActivityList(auth.sesKey,
        auth.companyId)
    activitiesApiResponse.body()?.apply {
        if (RetrofitNetworkManager.validateResponse(
                auth,
                "WorkerActivitiesActivity",
                activitiesApiResponse.code(),
                responseStatus,
                activitiesApiResponse.raw())
        ) {
            return data
        }
    }
    return null
}

package no.qualebex.collectorpro.ui.workeractivities

import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.externaldata.ActivityItemsDataDto

/**
 * Fetches the activity list for the session's company. Returns it only when validateResponse
 * accepts the body; otherwise null. Throws if auth is null.
 */
internal suspend fun WorkerActivitiesActivity.loadActivities(): ActivityItemsDataDto? {
    val activityApiService = externalDataService
    val authInfo = auth!!
    val activitiesApiResponse = activityApiService.getActivityList(authInfo.sesKey,
        authInfo.companyId)
    activitiesApiResponse.body()?.apply {
        if (RetrofitNetworkManager.validateResponse(
                authInfo,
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

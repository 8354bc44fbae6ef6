/*
 * Declares three company-scoped list lookups as suspend calls, each taking the key and companyId
 * and returning a Response around its DTO; the roder and activity DTOs nest their lists inside an
 * inner Data object.
 */
package no.qualebex.collectorpro.domain.network.retrofit.externaldata

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface ExternalDataService {

    @GET("ExternalData/GetVehicleList")
    suspend fun getVehicleList(
        @Query("key") key: String,
        @Query("companyId")companyId: Int
    ) : Response<VehicleItemsDto>

    @GET("ExternalData/GetRoderList")
    suspend fun getRoderList(
        @Query("key")key: String,
        @Query("companyId")companyId: Int
    ) : Response<RoderItemsDto>

    @GET("ExternalData/GetActivityList")
    suspend fun getActivityList(
        @Query("key")key: String,
        @Query("companyId")companyId: Int
    ) : Response<ActivityItemsDto>

}

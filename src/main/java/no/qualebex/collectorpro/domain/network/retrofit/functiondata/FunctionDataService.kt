/*
 * Declares the Retrofit POST endpoints for downloading, saving and updating the status of work
 * orders. Each suspend call returns the raw Response, so callers check the HTTP result and unwrap
 * the body themselves.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface FunctionDataService {
    @POST("functiondata/downloadworkorderdata")
    suspend fun downloadWorkOrderData(@Body body: DownloadWorkOrdersRequestBodyDto): Response<DownloadWorkOrderDataDto>

    /**
     * Takes the same request body type as downloadWorkOrderData but decodes a different response
     * type.
     */
    @POST("functiondata/DownloadWorkOrders")
    suspend fun downloadWorkOrders(@Body body: DownloadWorkOrdersRequestBodyDto): Response<DownloadWorkOrdersDto>

    @POST("functiondata/downloaddeletedworkorders")
    suspend fun downloadDeletedWorkOrders(@Body body: DownloadDeletedWorkOrdersRequestBodyDto): Response<DownloadDeletedWorkOrdersDto>

    @POST("functiondata/save")
    suspend fun saveWorkOrder(@Body body: SaveWorkOrderRequestBodyDto): Response<SaveWorkOrderDto>

    @POST("functionData/updatestatus")
    suspend fun updateStatus(@Body body: UploadStatusRequestBodyDto): Response<UpdateStatusDto>
}

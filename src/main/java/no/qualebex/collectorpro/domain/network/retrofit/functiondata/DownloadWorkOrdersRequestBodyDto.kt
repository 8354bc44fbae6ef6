/*
 * Request body of Key, ModifiedDate and the ExceptStatuses integer list.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

data class DownloadWorkOrdersRequestBodyDto(
    val Key: String,
    val ModifiedDate: String,
    val ExceptStatuses: List<Int>
)

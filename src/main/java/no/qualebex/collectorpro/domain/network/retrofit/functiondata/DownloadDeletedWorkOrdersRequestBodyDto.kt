/*
 * Request body holding a Key string and a list of integer ids.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

data class DownloadDeletedWorkOrdersRequestBodyDto(
    val Key:String,
    val IdList:List<Int>
)

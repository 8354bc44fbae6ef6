/*
 * Groups status entries under a Key, and updateStatus sends it as its request body.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

data class UploadStatusRequestBodyDto(val Data: List<StatusDataRequestBodyDto>, val Key: String)

package no.qualebex.collectorpro.domain.network.retrofit.functiondata

/**
 * Lists the Guids of deleted work orders; DeletedData is declared non-null.
 */
data class DownloadDeletedWorkOrdersDataDto(
    val DeletedData: List<DeletedWorkOrderDataDto>
)

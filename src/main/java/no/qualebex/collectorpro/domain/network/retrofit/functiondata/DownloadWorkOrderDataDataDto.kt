package no.qualebex.collectorpro.domain.network.retrofit.functiondata

/**
 * LastModifiedDate stays a raw string; nothing here parses or checks its format.
 */
data class DownloadWorkOrderDataDataDto(
    val LastModifiedDate: String,
    val FunctionData: List<FunctionDataDto>
)

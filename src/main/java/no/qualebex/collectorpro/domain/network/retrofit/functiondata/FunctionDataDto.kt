package no.qualebex.collectorpro.domain.network.retrofit.functiondata

/**
 * Guid, FunctionId and DataSet are non-null; DataSet may still be empty.
 */
data class FunctionDataDto(
    val Guid: String,
    val FunctionId: Int,
    val DataSet: List<DataSetDto>
)

/*
 * Save request body whose property names Key and FunctionData serve directly as JSON keys.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

data class SaveWorkOrderRequestBodyDto(
    val Key: String,
    val FunctionData: List<FunctionDataRequestBodyDto>,
)

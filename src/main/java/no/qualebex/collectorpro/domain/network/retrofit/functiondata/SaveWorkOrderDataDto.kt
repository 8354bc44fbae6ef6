package no.qualebex.collectorpro.domain.network.retrofit.functiondata

/**
 * The save reply's payload, which holds only an Id.
 */
data class SaveWorkOrderDataDto(val Id: Int)

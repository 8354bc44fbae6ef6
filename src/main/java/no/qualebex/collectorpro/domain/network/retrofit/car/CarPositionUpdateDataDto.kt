package no.qualebex.collectorpro.domain.network.retrofit.car

/**
 * Holds only an integer Status; it carries no position values.
 */
data class CarPositionUpdateDataDto(
    val Status: Int
)

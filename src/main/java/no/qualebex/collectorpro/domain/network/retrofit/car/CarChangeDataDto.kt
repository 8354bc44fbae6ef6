package no.qualebex.collectorpro.domain.network.retrofit.car

/**
 * Data class: two instances with the same Status compare equal.
 */
data class CarChangeDataDto(
    val Status: Int
)

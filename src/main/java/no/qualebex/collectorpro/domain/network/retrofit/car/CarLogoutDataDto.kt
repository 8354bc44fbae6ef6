package no.qualebex.collectorpro.domain.network.retrofit.car

/**
 * Same single-Status shape as CarChangeDataDto, but a distinct type.
 */
data class CarLogoutDataDto(
    val Status: Int
)

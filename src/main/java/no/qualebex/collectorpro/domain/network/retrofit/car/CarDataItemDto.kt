package no.qualebex.collectorpro.domain.network.retrofit.car

/**
 * Both fields are non-null; equality compares Id and Description together.
 */
data class CarDataItemDto(
    val Id: Int,
    val Description: String
)

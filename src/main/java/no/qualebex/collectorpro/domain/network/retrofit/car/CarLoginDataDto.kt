package no.qualebex.collectorpro.domain.network.retrofit.car

/**
 * Equality and copy() cover all three fields, including LoggedUserName.
 */
data class CarLoginDataDto(
    val Status: Int,
    val VehicleLoginId : Int,
    val LoggedUserName : String
)

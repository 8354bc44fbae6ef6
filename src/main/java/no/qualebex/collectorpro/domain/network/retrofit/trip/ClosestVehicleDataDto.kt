package no.qualebex.collectorpro.domain.network.retrofit.trip

/**
 * All fields are nullable, so check both coordinates before building a position.
 */
data class ClosestVehicleDataDto(
    val VehicleId: Int?,
    val Latitude: Double?,
    val Longitude: Double?
)

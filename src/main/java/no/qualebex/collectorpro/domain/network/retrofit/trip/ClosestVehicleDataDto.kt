/*
 * Holds a vehicle id and latitude and longitude; all three are nullable, so each may be missing.
 */
package no.qualebex.collectorpro.domain.network.retrofit.trip

import com.google.gson.annotations.SerializedName

data class ClosestVehicleDataDto(
    @SerializedName("VehicleId") val vehicleId: Int?,
    @SerializedName("Latitude") val latitude: Double?,
    @SerializedName("Longitude") val longitude: Double?
)

/*
 * Login payload holding the Status code, VehicleLoginId and LoggedUserName read by Gson.
 */
package no.qualebex.collectorpro.domain.network.retrofit.car

import com.google.gson.annotations.SerializedName

data class CarLoginDataDto(
    @SerializedName("Status") val status: Int,
    @SerializedName("VehicleLoginId") val vehicleLoginId : Int,
    @SerializedName("LoggedUserName") val loggedUserName : String
)

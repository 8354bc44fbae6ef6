package no.qualebex.collectorpro.domain.network.retrofit.car

import com.google.gson.annotations.SerializedName

/**
 * The capitalized serialized names mirror the response keys. All three lists share the
 * CarDataItemDto item type.
 */
data class CarRetrievalDataDto(

    @SerializedName("VehicleData") val vehicleData: List<CarDataItemDto>,
    @SerializedName("StatusData") val statusData: List<CarDataItemDto>,
    @SerializedName("ProjectData") val projectData: List<CarDataItemDto>

)

package no.qualebex.collectorpro.domain.network.retrofit.car

/**
 * The capitalized property names mirror the response keys. All three lists share the
 * CarDataItemDto item type.
 */
data class CarRetrievalDataDto(

    val VehicleData: List<CarDataItemDto>,
    val StatusData: List<CarDataItemDto>,
    val ProjectData: List<CarDataItemDto>

)

package no.qualebex.collectorpro.domain.network.retrofit.externaldata

/**
 * The identifier is spelled ID here but Id in VehicleItemDataDto, each matching its own key.
 */
data class RoderItemDataDto(
    val ID: Int,
    val Description: String
)

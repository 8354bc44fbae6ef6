package no.qualebex.collectorpro.domain.network.retrofit.externaldata

/**
 * It is spelled Id, not ID, and renaming it changes which response key is read.
 */
data class VehicleItemDataDto(
    val Id: Int,
    val Description: String
)

package no.qualebex.collectorpro.domain.network.retrofit.externaldata

/**
 * Data may be null; callers must treat it separately from an empty list.
 */
data class VehicleItemsDataDto (
    val Data: List<VehicleItemDataDto>?
)

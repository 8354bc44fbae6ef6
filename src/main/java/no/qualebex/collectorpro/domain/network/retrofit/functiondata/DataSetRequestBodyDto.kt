package no.qualebex.collectorpro.domain.network.retrofit.functiondata

/**
 * Outgoing data set where every field except DataFieldData is nullable and FormId is a String.
 */
data class DataSetRequestBodyDto (
    val Index: Long?,
    val Priority: Int?,
    val MobileCreatedTime: String?,
    val Preview: String?,
    val FormId: String?, // todo: same here. Apparently we use string here for some dataset but int for others. What are we sending to server?
    val DataFieldData: List<DataFieldDto>
    )

package no.qualebex.collectorpro.domain.network.retrofit.functiondata

/**
 * This is a received field value, and DataFieldId is a Long here rather than an Int.
 */
data class DataFieldDataDto (
    val DataFieldId: Long,
    val DataFieldTypeId: Int,
    val Value: String
)

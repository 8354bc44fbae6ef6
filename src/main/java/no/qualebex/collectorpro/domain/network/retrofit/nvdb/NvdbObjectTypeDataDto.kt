package no.qualebex.collectorpro.domain.network.retrofit.nvdb

/**
 * One object type entry in the list returned by getNvdbObjectTypes.
 */
data class NvdbObjectTypeDataDto(
    val Id: Int,
    val Name: String,
    val Url: String
)

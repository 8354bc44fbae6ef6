package no.qualebex.collectorpro.domain.network.retrofit.nvdb

/**
 * One attribute entry; Value is nullable, so an entry may carry no value.
 */
data class NvdbObjectDataDto(
    val Identifier: String,
    val Name: String,
    val Value: String?
)

package no.qualebex.collectorpro.domain.network.retrofit.functiondata

/**
 * File metadata that carries both a short FileName and a FullName.
 */
data class DataFileDto (
    val Id: Int,
    val FileName: String,
    val FullName: String,
    val Type: Int
)

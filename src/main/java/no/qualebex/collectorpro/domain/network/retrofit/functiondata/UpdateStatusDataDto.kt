package no.qualebex.collectorpro.domain.network.retrofit.functiondata

/**
 * Unlike the request entry, both Guid and Status are non-null here.
 */
data class UpdateStatusDataDto(val Guid: String, val Status: Int)

package no.qualebex.collectorpro.domain.network.retrofit.functiondata

/**
 * Property names serve directly as JSON keys unless a converter renames them.
 */
data class PreviewDto(val DfId: Int, val Title: String, val Value: String)

package no.qualebex.collectorpro.domain.network.retrofit.functiondata

/**
 * Sent inside DataSetRequestBodyDto; Value stays a String whatever DataFieldTypeId is.
 */
data class DataFieldDto( // todo ok, which one do we use?
    val DataFieldId: Int,
    val DataFieldTypeId: Int,
    val Value: String
)

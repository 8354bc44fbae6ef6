package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import com.google.gson.annotations.SerializedName

/**
 * Sent inside DataSetRequestBodyDto; Value stays a String whatever DataFieldTypeId is.
 */
data class DataFieldDto( // todo ok, which one do we use?
    @SerializedName("DataFieldId") val dataFieldId: Int,
    @SerializedName("DataFieldTypeId") val dataFieldTypeId: Int,
    @SerializedName("Value") val value: String
)

/*
 * Gson model that names one deleted work order by its "Guid" string.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import com.google.gson.annotations.SerializedName

data class DeletedWorkOrderDataDto (
    @SerializedName("Guid") val guid: String
)

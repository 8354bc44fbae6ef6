/*
 * One result of a status update, pairing a returned Guid with its Status.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import com.google.gson.annotations.SerializedName

data class UpdateStatusDataDto(@SerializedName("Guid") val guid: String, @SerializedName("Status") val status: Int)

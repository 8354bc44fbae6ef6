/*
 * Holds the Id that a save reply carries in its Data field.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

import com.google.gson.annotations.SerializedName

data class SaveWorkOrderDataDto(@SerializedName("Id") val id: Int)

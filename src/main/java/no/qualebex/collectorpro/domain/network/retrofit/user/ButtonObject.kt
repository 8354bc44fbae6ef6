package no.qualebex.collectorpro.domain.network.retrofit.user

import com.google.gson.annotations.SerializedName

/**
 * Serialized names keep the capitalized form, so renaming one can change which field it binds to.
 */
data class ButtonObject(@SerializedName("Id") val id: String)

/*
 * Payload of a successful login reply, nested in LoginDto's Data field and bound by Gson through
 * the capitalized serialized names.
 */
package no.qualebex.collectorpro.domain.network.retrofit.user

import com.google.gson.annotations.SerializedName

/**
 * Several flags arrive as Int rather than Boolean, while IsEnabledViewAllFunction is a real
 * Boolean. UserRoles is the only nullable field, so callers must handle its absence. Each Buttons
 * entry is a ButtonObject carrying only an Id.
 */
data class LoginDataDto(@SerializedName("Status") val status: Int,
                    @SerializedName("Key") val key: String,
                    @SerializedName("UserId") val userId: Int,
                    @SerializedName("CompanyId") val companyId: Int,
                    @SerializedName("FullName") val fullName: String,
                    @SerializedName("CompanyName") val companyName: String,
                    @SerializedName("Language") val language: String,
                    @SerializedName("IsMapEnabled") val isMapEnabled: Int,
                    @SerializedName("CoordinateType") val coordinateType: Int,
                    @SerializedName("Buttons") val buttons: List<ButtonObject>,
                    @SerializedName("EnableMobileLogin") val enableMobileLogin: Int,
                    @SerializedName("EnableProject") val enableProject: Int,
                    @SerializedName("IsEnabledViewAllFunction") val isEnabledViewAllFunction: Boolean,
                    @SerializedName("UserRoles") val userRoles: List<Int>?)

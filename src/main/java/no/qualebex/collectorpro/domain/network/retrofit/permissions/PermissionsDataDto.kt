package no.qualebex.collectorpro.domain.network.retrofit.permissions

import com.google.gson.annotations.SerializedName

// Klasse for permissions with version description data hentet fra responsen (permission/permissions)
data class PermissionsDataDto(
    @SerializedName("Version") val version: Int,

    @SerializedName("Data") val data: List<PermissionsDataDataDto>,
)

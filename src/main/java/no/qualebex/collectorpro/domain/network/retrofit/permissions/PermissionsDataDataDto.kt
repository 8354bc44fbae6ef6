package no.qualebex.collectorpro.domain.network.retrofit.permissions

import com.google.gson.JsonArray

// Klasse for permissions table hentet fra responsen (permission/permissions)
data class PermissionsDataDataDto(
    val Table: String,

    val TableData: JsonArray
)

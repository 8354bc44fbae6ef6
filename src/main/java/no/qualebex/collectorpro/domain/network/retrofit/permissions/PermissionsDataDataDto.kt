package no.qualebex.collectorpro.domain.network.retrofit.permissions

import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName

// Klasse for permissions table hentet fra responsen (permission/permissions)
data class PermissionsDataDataDto(
    @SerializedName("Table") val table: String,

    @SerializedName("TableData") val tableData: JsonArray
)

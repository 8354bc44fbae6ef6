package no.qualebex.collectorpro.domain.network.retrofit.permissions

// Klasse for permissions with version description data hentet fra responsen (permission/permissions)
data class PermissionsDataDto(
    val Version: Int,

    val Data: List<PermissionsDataDataDto>,
)

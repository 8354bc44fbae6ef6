package no.qualebex.collectorpro.domain.network.retrofit.permissions

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

// Klasse for permissions hentet fra responsen (permission/permissions)
class PermissionsDto(
    val Data: PermissionsDataDto?,

    override var ResponseGuid: String,

    override var ResponseStatus: Int,

    override var Message: String?
): BaseResponseDto()

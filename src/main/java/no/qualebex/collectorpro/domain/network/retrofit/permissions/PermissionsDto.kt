package no.qualebex.collectorpro.domain.network.retrofit.permissions

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

// Klasse for permissions hentet fra responsen (permission/permissions)
class PermissionsDto(
    @SerializedName("Data") val data: PermissionsDataDto?,

    @SerializedName("ResponseGuid") override var responseGuid: String,

    @SerializedName("ResponseStatus") override var responseStatus: Int,

    @SerializedName("Message") override var message: String?
): BaseResponseDto()

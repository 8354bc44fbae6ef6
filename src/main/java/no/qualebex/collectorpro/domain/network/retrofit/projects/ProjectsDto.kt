package no.qualebex.collectorpro.domain.network.retrofit.projects

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

// Klasse for data responsen fra server (functiondata/downloadprojects)
class ProjectsDto(
    @SerializedName("Data") val data: ProjectsDataDto?,

    @SerializedName("ResponseGuid") override var responseGuid: String,

    @SerializedName("ResponseStatus") override var responseStatus: Int,

    @SerializedName("Message") override var message: String?
): BaseResponseDto()

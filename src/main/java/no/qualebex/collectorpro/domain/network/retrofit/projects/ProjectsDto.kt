package no.qualebex.collectorpro.domain.network.retrofit.projects

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

// Klasse for data responsen fra server (functiondata/downloadprojects)
class ProjectsDto(
    val Data: ProjectsDataDto?,

    override var ResponseGuid: String,

    override var ResponseStatus: Int,

    override var Message: String?
): BaseResponseDto()

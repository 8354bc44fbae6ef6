package no.qualebex.collectorpro.domain.network.retrofit.projects

import com.google.gson.annotations.SerializedName

// Klasse for projects element i data responsen fra server (functiondata/downloadprojects)
data class ProjectsDataDto(
    @SerializedName("Projects") val projects: List<ProjectItemDto>
)

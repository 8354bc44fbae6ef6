package no.qualebex.collectorpro.domain.network.retrofit.projects

// Klasse for projects element i data responsen fra server (functiondata/downloadprojects)
data class ProjectsDataDto(
    val Projects: List<ProjectItemDto>
)

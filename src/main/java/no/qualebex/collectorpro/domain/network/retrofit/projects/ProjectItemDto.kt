package no.qualebex.collectorpro.domain.network.retrofit.projects

// Klasse for en element i projekt responsen fra server (functiondata/downloadprojects)
data class ProjectItemDto(
    val Id: Int,

    val Title: String,
    
    val Description: String,

    val UniqueId: String,

    val Status: String
)

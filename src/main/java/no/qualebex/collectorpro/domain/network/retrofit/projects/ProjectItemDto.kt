package no.qualebex.collectorpro.domain.network.retrofit.projects

import com.google.gson.annotations.SerializedName

// Klasse for en element i projekt responsen fra server (functiondata/downloadprojects)
data class ProjectItemDto(
    @SerializedName("Id") val id: Int,

    @SerializedName("Title") val title: String,
    
    @SerializedName("Description") val description: String,

    @SerializedName("UniqueId") val uniqueId: String,

    @SerializedName("Status") val status: String
)

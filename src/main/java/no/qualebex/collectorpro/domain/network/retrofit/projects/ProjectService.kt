/*
 * Declares a Retrofit suspend GET call that downloads the project list, sending the key as a query
 * parameter.
 */
package no.qualebex.collectorpro.domain.network.retrofit.projects

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

// Class for downloading projects from server (functiondata/downloadprojects)
interface ProjectService {
    /**
     * The reply is parsed into ProjectsDto, whose data field may be null.
     */
    @GET("functiondata/DownloadProjects")
    suspend fun downloadProjects(
            @Query("key") key: String
    ): Response<ProjectsDto>
}

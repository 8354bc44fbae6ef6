package no.qualebex.collectorpro.domain.network.retrofit.permissions

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

// Klasse for att få permissions from server (permission/permissions)
interface PermissionsService {
    /**
     * Errors come back in Response rather than being thrown. Version is sent as text.
     */
    @GET("permission/permissions")
    suspend fun getPermissions(
            @Query("key") key: String,
            @Query("Version") version: String,
    ): Response<PermissionsDto>
}

/*
 * Fetches the project list from the server for the current session and stores it in the local
 * SQLite database. downloadProjects runs on the IO dispatcher. It builds a network lambda that
 * calls ProjectService with the session key and keeps the body's data only when
 * RetrofitNetworkManager.validateResponse accepts the status code, body status and raw response,
 * then hands that lambda to RetrofitNetworkManager.performRequest. A ProjectsDataDto result is
 * written through ProjectsDao, and any other outcome is only logged.
 */
package no.qualebex.collectorpro.domain.datasync.projectlist

import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.ProjectsDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.projects.ProjectService
import no.qualebex.collectorpro.domain.network.retrofit.projects.ProjectsDataDto

object ProjectListDownloadHandler {
    private const val TAG = "ProjectListDownloadHandler"

    suspend fun downloadProjects(
        auth: Auth,
        runTimeConfig: RunTimeConfig,
        db: SQLiteDatabase,
        connectivity: Connectivity,
        service: ProjectService
    ): Unit = withContext(Dispatchers.IO) {

        // Yields null when the response has no body or validation rejects it, so the when below
        // falls through to the failure branch.
        val networkCall: suspend () -> ProjectsDataDto? = {
            service.downloadProjects(key = auth.sesKey).let { resp ->
                resp.body()?.let { body ->
                    if (RetrofitNetworkManager.validateResponse(
                            auth,
                            TAG,
                            resp.code(),
                            body.responseStatus,
                            resp.raw()
                        )
                    ) body.data else null
                }
            }
        }

        when (val savedData = RetrofitNetworkManager.performRequest(
            tag = TAG,
            connectivity = connectivity,
            canTrySlowConnection = false,
            requestOperation = networkCall
        )) {
            is ProjectsDataDto -> ProjectsDao.insertProjectData(
                savedData.projects,
                runTimeConfig,
                db,
                TAG,
            )
            else -> LogUtility.e(TAG, "Get Failed.")
        }
    }
}

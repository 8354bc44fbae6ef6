/*
 * Keeps local permission tables in step with the server through one serialized pipeline. Callers
 * pass a request to checkPermissions, which queues it to an actor that runs
 * checkAndDownloadMetaData for one request at a time on the IO dispatcher. That method asks the
 * service for changes since the stored PermissionMetaVersion. updateTables then hands each named
 * table's data to UpdateExecuter and saves the new version. An optional listener, set by
 * setListener and cleared by removeListener, is told on the main thread when data arrived and when
 * each pass ends.
 */
package no.qualebex.collectorpro.domain.datasync.permissionsync

import android.content.Context

import com.google.gson.Gson

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor

import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.UpdateExecuter
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.permissions.PermissionsDataDto
import no.qualebex.collectorpro.domain.network.retrofit.permissions.PermissionsService

import org.json.JSONException

/**
 * 1. Singleton
 * 2. To be called when permission sync is required
 * 3. Downloads permission table data from the server (unless up to date).
 * 4. Notifies the listener about data download
 *
 * Does NOT update the UI
 */
@Singleton
class PermissionSync @Inject constructor(@ApplicationContext private val applicationContext: Context,
                                         internal val permissionsService: PermissionsService) {

    /**
     * Read from IO coroutines and invoked on the main thread; when null, the callbacks are
     * skipped.
     */
    private var listener: PermissionSyncListener? = null

    // Actor handles sync requests one at a time
    private val actor: SendChannel<CheckPermissions> = CoroutineScope(Dispatchers.IO).actor<CheckPermissions> {
        // A single consumer drains the channel, so a later request waits until the previous
        // download and table update have finished.
        for (entity in channel) {
            checkAndDownloadMetaData(entity.forceDataSync)
        }
    }

    /**
     * Returns at once; every call queues its own pass, and forced and unforced requests are not
     * merged.
     */
    fun checkPermissions(forceDataSync: Boolean) {
        // A fresh coroutine per call keeps the suspension of send off the caller; with several
        // pending calls, the order in which they reach the actor is not fixed.
        CoroutineScope(Job() + Dispatchers.IO).launch {
            actor.send(CheckPermissions(forceDataSync))
        }
    }

    /**
     * Runs entirely inside the actor, so passes never overlap.
     */
    private suspend fun checkAndDownloadMetaData(forceDataSync: Boolean) = withContext(Dispatchers.IO) {

        val auth = Auth(applicationContext)
        val runTimeConfig = RunTimeConfig(applicationContext, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        // Version sent to the server: a forced sync or an unset value gives "-1", and a stored
        // version of 7 gives "7".
        val currentVersion = if (forceDataSync) "-1" else getPermissionMetaVersion(runTimeConfig).toString()

        // The lambda yields null when the body is missing or validation fails, and the null check
        // below treats that as no data.
        val permissionData = RetrofitNetworkManager.performRequest(tag, Connectivity(applicationContext), false) {
            val response = permissionsService.getPermissions(
                auth.sesKey,
                currentVersion
            )

            val responseModel = response.body() ?: return@performRequest null

            // Checks the HTTP code and the body's own status together; if either is rejected, the
            // payload is discarded.
            val validResponse = RetrofitNetworkManager.validateResponse(
                auth, tag,
                response.code(), responseModel.responseStatus, response.raw()
            )
            if (!validResponse) return@performRequest null

            responseModel.data
        }

        if (permissionData == null) {
            LogUtility.e(tag, "Metadata is null")
        } else {
            // Fired before updateTables runs, so listeners cannot assume the tables are written
            // yet.
            withContext(Dispatchers.Main) { listener?.permissionDownloadFinished() }
            updateTables(permissionData, runTimeConfig)
        }
        // Sent after every pass, with or without data, so this is the completion signal.
        withContext(Dispatchers.Main) { listener?.permissionSyncFinished() }
        return@withContext
    }

    /**
     * Only called after the table loop, so the version advances even when single tables were
     * skipped.
     */
    private fun setPermissionMetaVersion(runTimeConfig: RunTimeConfig, permissionMetaVer: Int) {
        runTimeConfig.setInt("PermissionMetaVersion", permissionMetaVer)
    }

    /**
     * Reads a fixed key in the runtime config; -1 is returned when nothing has been saved.
     */
    private fun getPermissionMetaVersion(runTimeConfig: RunTimeConfig): Int {
        return runTimeConfig.getInt("PermissionMetaVersion", -1)
    }

    /**
     * Each entry names a table class and carries its data, which is re-serialized to JSON for
     * UpdateExecuter.
     */
    private fun updateTables(permissionsData: PermissionsDataDto, runTimeConfig: RunTimeConfig) {
        try {
            val gson = Gson()

            val tables = permissionsData.data
            for (i in tables.indices) {
                // This per-table try logs a failing table and moves on to the next one.
                try {
                    // For a table name T, the class T in the tables package is loaded, created
                    // with its no-arg constructor and used as UpdateExecuter.IUpdate.
                    val tableDto = tables[i]

                    // Table classes are resolved by the name sent from the server
                    val dbTable = Class.forName(
                        "no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables." + tableDto.table
                    ).newInstance()
                            as UpdateExecuter.IUpdate

                    val tableUpdate = UpdateExecuter(dbTable, applicationContext)
                    tableUpdate.executeUpdate(gson.toJson(tableDto.tableData))
                } catch (e: ClassNotFoundException) {
                    LogUtility.e(tag, e)
                } catch (e: IllegalAccessException) {
                    LogUtility.e(tag, e)
                } catch (e: InstantiationException) {
                    LogUtility.e(tag, e)
                } catch (e: NoSuchFieldException) {
                    LogUtility.e(tag, e)
                }
            }
            // Reached only if no NullPointerException or JSONException escaped the loop; either of
            // those ends the pass without saving the version.
            setPermissionMetaVersion(runTimeConfig, permissionsData.version)
        } catch (e: NullPointerException) {
            LogUtility.e(tag, e)
        } catch (e: JSONException) {
            LogUtility.e(tag, e)
        }
    }

    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    fun setListener(listener: PermissionSyncListener) {
        this.listener = listener
    }

    fun removeListener() {
        this.listener = null
    }

    /**
     * Both callbacks are invoked on Dispatchers.Main.
     */
    interface PermissionSyncListener {
        fun permissionDownloadFinished()
        fun permissionSyncFinished()
    }

    companion object {
        private const val tag = "PermissionSync"
    }

    /**
     * True once a positive version was saved: -1 (unset) or 0 gives false, and 1 or more gives
     * true.
     */
    fun hasInitSetup(runTimeConfig: RunTimeConfig): Boolean {
        return getPermissionMetaVersion(runTimeConfig) > 0
    }
}

/*
 * Keeps the local object database in step with the server by fetching change sets for metadata and
 * object data. Each call to updateObjectDatabase queues a message for one actor coroutine, which
 * handles messages one after another: it updates metadata, then object data, then tells the
 * listener on the main thread whether both succeeded. Each update reads its last applied version
 * from runtime config. When no version is stored, it uses the version of the initially downloaded
 * database. It saves the server's returned version only after applying every record.
 */
package no.qualebex.collectorpro.domain.datasync.objectdb

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.actor
import no.qualebex.collectorpro.domain.model.objectdb.ObjectDatabase
import no.qualebex.collectorpro.domain.model.objectdb.ObjectDatabaseDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.objectdb.OdbDataChangedSetDataDto
import no.qualebex.collectorpro.domain.network.retrofit.objectdb.OdbService

@Singleton
class ObjectDatabaseUpdateHandler @Inject constructor(
    @ApplicationContext private val applicationContext: Context,
    internal val odbService: OdbService,
    private val objectDatabaseDownloadHandler: ObjectDatabaseDownloadHandler
) {
    companion object {
        private const val TAG = "ObjectDatabaseUpdateHandler"

        /**
         * Runtime config key for the last applied object data change-set version; a stored 0
         * counts as no version.
         */
        const val SYNC_DATA_VERSION = "rtc-dataSyncVersion"

        const val SYNC_METADATA_VERSION = "objectMetaDataVersion"
    }

    private val rtc = RunTimeConfig(applicationContext, RunTimeConfig.CONFIG_TYPE_RUNTIME)
    internal val auth = Auth(applicationContext)
    /**
     * Null means update results are dropped, because the actor calls it with a safe call.
     */
    internal var listener: ObjectDatabaseUpdateListener? = null
    private val connectivity = Connectivity(applicationContext)

    interface ObjectDatabaseUpdateListener {
        fun objectDatabaseUpdateFinished(objectDataIsUpdated: Boolean)
    }

    // Serializes update requests so that only one update runs at a time
    @OptIn(ObsoleteCoroutinesApi::class)
    private val actor = CoroutineScope(Dispatchers.IO).actor<UpdateObjectData> {
        // A message sent while an update is running waits in the channel. The object data update
        // runs even if the metadata update returned false. The listener gets true only when both
        // return true.
        for (data in channel) {
            val metaSuccess = updateObjectMetaData()
            val objectSuccess = updateObjectData()
            withContext(Dispatchers.Main) {
                listener?.objectDatabaseUpdateFinished(metaSuccess && objectSuccess)
            }
        }
    }

    fun updateObjectDatabase() {
        // With the actor's default channel, send suspends until the actor takes the message, so it
        // runs in its own coroutine and the caller returns at once.
        CoroutineScope(Job() + Dispatchers.IO).launch {
            actor.send(UpdateObjectData())
        }
    }

    private suspend fun updateObjectMetaData(): Boolean {
        return withContext(Dispatchers.IO) {
            var currentVersion = rtc.getInt(SYNC_METADATA_VERSION, 0)

            // Example: nothing stored gives 0, so the request uses the version bundled with the
            // initial download.
            if (currentVersion == 0) {
                currentVersion = ObjectDatabase.getInitiallyDownloadedMetaVersion(applicationContext)
            }

            @Suppress("CascadeIf")
            when (val returnedData = RetrofitNetworkManager.performRequest(
                TAG, connectivity, false
            ) {
                // The block yields null when the body is missing or validation fails; a null
                // result from performRequest makes this method return false.
                var data: OdbDataChangedSetDataDto? = null

                val responseDto = odbService.getMetadata(
                    auth.sesKey,
                    currentVersion

                )
                val result = responseDto.body()
                if (result != null) {
                    if (RetrofitNetworkManager.validateResponse(auth, TAG,
                            responseDto.code(),
                            result.responseStatus,
                            responseDto.raw())) {

                        data = result.data
                    }
                }

                data

            }) {
                null -> {
                    false
                }
                else -> {
                    val dao = ObjectDatabaseDao(applicationContext)

                    // In this branch no record is applied and SYNC_METADATA_VERSION stays
                    // unchanged. The method returns whatever downloadObjectDbFile returns.
                    if (dao.hasAnyObjectTypeColumnSpecChanged(returnedData)) {
                        // DB structure has changed for one or more records, re-download full DB and stop here
                        objectDatabaseDownloadHandler.downloadObjectDbFile()
                    } else {
                        for (dto in returnedData.data) {
                            // The second argument is true here; the object data loop below uses
                            // the default.
                            dao.addOrEditItemRecord(dto, true)
                        }

                        // The version is saved only after the loop. If a record throws, the stored
                        // version does not advance, and the next run asks for the same change set
                        // again.
                        rtc.setInt(SYNC_METADATA_VERSION, returnedData.version)
                        true
                    }
                }
            }
        }
    }

    private suspend fun updateObjectData(): Boolean {
        return withContext(Dispatchers.IO) {
            var currentVersion = rtc.getInt(SYNC_DATA_VERSION, 0)

            if (currentVersion == 0) {
                currentVersion =
                    ObjectDatabase.getInitiallyDownloadedDataVersion(applicationContext)
            }


            when (val returnedData = RetrofitNetworkManager.performRequest(
                TAG, connectivity, false
            ) {
                var data: OdbDataChangedSetDataDto? = null

                val responseDto = odbService.getObjectDataChangedSet(
                    auth.sesKey,
                    currentVersion

                )
                val result = responseDto.body()
                if (result != null) {
                    if (RetrofitNetworkManager.validateResponse(auth, TAG,
                            responseDto.code(),
                            result.responseStatus,
                            responseDto.raw())) {

                        data = result.data
                    }
                }

                data
            }) {
                null -> {
                    false
                }
                else -> {
                    val dao = ObjectDatabaseDao(applicationContext)
                    // Unlike the metadata update, there is no column spec check here; every
                    // returned record is applied directly.
                    for (dto in returnedData.data) {
                        dao.addOrEditItemRecord(dto)
                    }

                    rtc.setInt(SYNC_DATA_VERSION, returnedData.version)
                    true
                }
            }
        }
    }

    fun setListener(listener: ObjectDatabaseUpdateListener) {
        this.listener = listener
    }

    /**
     * Updates already queued still run; their results are just not delivered.
     */
    fun removeListener() {
        listener = null
    }

}

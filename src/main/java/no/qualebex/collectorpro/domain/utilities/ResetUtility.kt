/*
 * Wipes local app data in a fixed order. It stops the background data and road database download
 * services, clears the SQLite and Room databases, closes the object database, then deletes files
 * under the app's external Downloads, Pictures and Documents directories. The fullReset flag
 * widens the wipe to lookup data, the fzAppRoadDb folders and persisted settings.
 */
package no.qualebex.collectorpro.domain.utilities

import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.preference.PreferenceManager
import java.io.File
import kotlinx.coroutines.runBlocking
import no.qualebex.collectorpro.domain.GarbageCollectorIntentService
import no.qualebex.collectorpro.domain.datasync.nvdb.RoadDbDownloaderService
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.room.FzAppDatabase
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.objectdb.ObjectDatabase
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig

/**
 * Handles resetting all locally stored data.
 *
 */
object ResetUtility {
    private const val TAG = "ResetUtility"

    /**
     * Removes all data from database and clears all shared prefs.
     */
    @JvmStatic
    fun resetAllData(context: Context, fullReset: Boolean) {
        val dataIntent = Intent(context, GarbageCollectorIntentService::class.java)
        val dlIntent = Intent(context, RoadDbDownloaderService::class.java)
        // Both services are stopped first so they are not writing data or files while these are
        // being removed.
        context.stopService(dataIntent)
        context.stopService(dlIntent)

        //DB wipe
        val db_helper = DatabaseHelper.getInstance(context)
        db_helper.resetData(db_helper.myWritableDatabase, fullReset)

        // runBlocking holds the calling thread until the Room deletes finish. Map data is always
        // cleared, but lookup data only on a full reset.
        runBlocking {
            val db: FzAppDatabase =
                FzAppDatabase.getInstance(context.applicationContext)
            if (fullReset) db.dataLookupDao().deleteAll()
            db.mapDataDao().deleteAll()
        }

        ObjectDatabase.closeDb()

        //Delete tiles
        deleteAllFiles(context, fullReset)

        //if not a "soft" reset (i.e from settings screen)
        if (fullReset) {
            RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_PERSIST).clear()
            // commit writes synchronously, so the road map toggle is already off when this method
            // returns.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_roadmaponoff", false)
                .commit()
        }
    }

    private fun deleteAllFiles(context: Context, resetRvdb: Boolean) {
        deleteAllFilesInDirectory(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), resetRvdb)
        deleteAllFilesInDirectory(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), resetRvdb)
        deleteAllFilesInDirectory(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), resetRvdb)
    }


    private fun deleteAllFilesInDirectory(location: File?, resetRvdb: Boolean) {
        if (location == null) {
            LogUtility.e(TAG, "File location is null")
            return
        }
        try {
            if (location.isDirectory()) {
                for (f in location.listFiles()!!) {
                    // On a soft reset, any directory named fzAppRoadDb is left alone. Its parent
                    // directories therefore stay non-empty, their delete calls fail, and the path
                    // down to it is kept.
                    if (resetRvdb || !(f.isDirectory && f.name == "fzAppRoadDb")) {
                        deleteAllFilesInDirectory(f, resetRvdb)
                    }
                }
            }
            location.delete()
            LogUtility.i(
                TAG,
                "deleteAllFilesInDirectory >>  deleted: " + location.absolutePath
            )
        } catch (e: Exception) {
            LogUtility.e(TAG, e)
        }
    }
}

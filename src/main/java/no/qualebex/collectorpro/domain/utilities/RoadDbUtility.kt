/*
 * Defines integer download states for the road database, records a failed download and removes any
 * partial database file, and maps old county numbers to new ones.
 */
package no.qualebex.collectorpro.domain.utilities

import android.content.Context
import java.io.File
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.roaddb.SqliteRoadDatabase
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig

object RoadDbUtility {

    const val NOT_DOWNLOADED_ROAD_DB = 0
    const val DOWNLOADING_ROAD_DB = 1
    const val DOWNLOADED_ROAD_DB = 2
    const val ERROR_DOWNLOADING_ROAD_DB = 3
    /**
     * The download is marked as failed in the persisted config before any database file already on
     * disk is deleted, so a leftover file is not kept alongside an error state.
     */
    fun setRoadDbDownloadError(context: Context,tag:String) {
        val runTimeConfig = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_PERSIST)
        runTimeConfig.setInt("roadMapDbV2Ready", ERROR_DOWNLOADING_ROAD_DB)
        val file = File(SqliteRoadDatabase.getDbFileName(context))
        if (file.exists()) {
            LogUtility.e(tag, "NVDB exists even though there was an error with downloading it. Deleting...")
            file.delete()
        }
    }

    // Maps old county numbers to their new numbers; unknown numbers are returned unchanged
    fun convertOldCountyNumberToNew(countyNumber: Int): Int {
        // For example, 9 and 10 both become 42, while 3 or 11 fall through unchanged.
        when (countyNumber) {
            1,2,6 -> return 30
            4,5 -> return 34
            7,8 -> return 38
            9,10 -> return 42
            12,14 -> return 46
            16,17 -> return 50
            19,20 -> return 54
            else -> return countyNumber
        }
    }
}

package no.qualebex.collectorpro.domain.model.fzappdb.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import no.qualebex.collectorpro.domain.model.fzappdb.room.enteties.MapData

/**
 * This is a DAO class annotated with @Dao. All it's methods are annotated with corresponding queries.
 * Room library then generates implementation of these methods automatically.
 */
@Dao
interface MapDataDao {

    /**
     * Rows with an existing primary key are overwritten rather than failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMultiple(mapData: List<MapData>)


    /*
    * Example on how to use IN operator, where its also possible to do the ordering 
    * without having to do it after the result comes back from Room.
    */
    @Query("SELECT * FROM mapdata where lookupid in (SELECT _id from datalookup where enabled = 1) ORDER BY " +
            "case when lat is NULL and lon is NULL THEN 1 ELSE 0 END, _id DESC")
    /**
     * Rows where both latitude and longitude are null come last. Within each group, the highest
     * mapDataId comes first.
     */
    suspend fun getMapDataForLookups(): List<MapData>

    @Query("SELECT * FROM mapdata WHERE guid = :guid")
    suspend fun getMapDataForGuid(guid: String): MapData?

    @Query("DELETE FROM mapdata")
    suspend fun deleteAll()

}

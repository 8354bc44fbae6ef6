package no.qualebex.collectorpro.domain.model.fzappdb.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import no.qualebex.collectorpro.domain.model.fzappdb.room.enteties.DataLookup

/**
 * This is a DAO class annotated with @Dao. All it's methods are annotated with corresponding queries.
 * Room library then generates implementation of these methods automatically.
 */
@Dao
interface DataLookupDao{

    @Insert
    suspend fun insert(dataLookup: DataLookup)

    @Delete
    suspend fun delete(dataLookup: DataLookup)

    @Update
    suspend fun update(dataLookup: DataLookup)

    @Query("DELETE FROM datalookup")
    suspend fun deleteAll()


    /**
     * Only these four columns are written, and other columns stay as they were. If no row has the
     * lookupId, nothing changes.
     */
    @Query("UPDATE datalookup SET description = :description, functype= :funcType, functypeid = :funcTypeId, criteria= :criteria   WHERE _id = :lookupId")
    suspend fun updateLookupById(
        lookupId: Int,
        description: String,
        funcType: Int,
        funcTypeId: Int,
        criteria: String
    )

    /**
     * Not a suspend function and not LiveData, so it runs on the calling thread. Room rejects
     * main-thread queries unless the builder allows them.
     */
    @Query("SELECT * FROM datalookup WHERE enabled = 1 AND userId = :userId ORDER BY description ASC")
     fun getEnabledDataLookupsForUser(userId: Int): List<DataLookup>



    /**
     * The LiveData runs the query again whenever the datalookup table changes.
     */
    @Query("SELECT * FROM datalookup WHERE userId = :userId ORDER BY description ASC")
    fun getAllDataLookupsForUser(userId: Int): LiveData<List<DataLookup>>

}

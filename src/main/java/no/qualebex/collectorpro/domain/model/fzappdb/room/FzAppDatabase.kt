package no.qualebex.collectorpro.domain.model.fzappdb.room

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import no.qualebex.collectorpro.domain.model.fzappdb.room.dao.DataLookupDao
import no.qualebex.collectorpro.domain.model.fzappdb.room.dao.MapDataDao
import no.qualebex.collectorpro.domain.model.fzappdb.room.enteties.DataLookup
import no.qualebex.collectorpro.domain.model.fzappdb.room.enteties.MapData

/**
 * This class creates the Room database in instance method.
 * We need to write a migration strategy for every new version that requires changing the database schema.
 * It shares the file "fzapp.db" and its tables datalookup and mapdata with DatabaseHelper, so the version
 * follows DatabaseHelper's.
 */
@Database(
    entities = [DataLookup::class, MapData::class],
    version = 64,
    exportSchema = false
)
abstract class FzAppDatabase : RoomDatabase() {

    abstract fun dataLookupDao(): DataLookupDao
    abstract fun mapDataDao(): MapDataDao

    companion object {
        @Volatile
        private var instance: FzAppDatabase? = null

        @Synchronized
        fun getInstance(context: Context): FzAppDatabase {
            if (instance == null) {
                instance = Room.databaseBuilder(
                    context.applicationContext,
                    FzAppDatabase::class.java,
                    "fzapp.db"
                )
                    .addMigrations(MIGRATION_59_60)
                    .build()
            }
            return instance!!
        }

        /**
         * The body is empty, so this step changes no tables and only moves the version number.
         */
        private val MIGRATION_59_60: Migration = object : Migration(59, 60) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // No schema changes in this migration.
            }
        }
    }
}

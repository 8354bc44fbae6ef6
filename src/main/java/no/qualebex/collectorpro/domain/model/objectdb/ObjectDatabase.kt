/*
 * Shares one lazily opened, read-write SQLite handle over ObjectDb.sqlite in the app's external
 * Documents "/odb/" folder. Version numbers are read from Version.json in the same folder. getDb
 * opens and caches the handle; closeDb closes it and clears the cache so the next getDb reopens
 * the file.
 */
package no.qualebex.collectorpro.domain.model.objectdb

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Environment

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.lang.reflect.Type

import no.qualebex.collectorpro.domain.logging.LogUtility

object ObjectDatabase {
    private val TAG: String = ObjectDatabase::class.java.simpleName
    private const val INITIAL_DB_FILE_LOCATION = "/odb/"
    private const val INITIAL_DB_FILE_NAME = "ObjectDb.sqlite"
    private const val VERSION_FILE_NAME = "Version.json"

    /**
     * The cached handle returned to every caller; null until getDb first opens the file, and again
     * after closeDb.
     */
    private var db: SQLiteDatabase? = null

    /**
     * Has a side effect: it goes through getDb, so a successful check also opens and caches the
     * database.
     */
    fun isOdbExist(context: Context): Boolean {
        return getDb(context) != null
    }

    private fun getDbFileName(context: Context): String {
        // The !! throws NullPointerException when external storage is unavailable; getDb catches
        // it.
        return context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.absolutePath + INITIAL_DB_FILE_LOCATION + INITIAL_DB_FILE_NAME
    }

    fun getInitiallyDownloadedMetaVersion(context: Context): Int {
        return getObjectDatabaseVersionsFromFile(context).MetaVersion
    }

    fun getInitiallyDownloadedDataVersion(context: Context): Int {
        return getObjectDatabaseVersionsFromFile(context).DataVersion
    }

    private fun getObjectDatabaseVersionsFromFile(context: Context): ObjectDatabaseVersion {
        val versionsFile = File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.absolutePath + INITIAL_DB_FILE_LOCATION + VERSION_FILE_NAME
        )
        val versionsAsString =
            versionsFile.bufferedReader().use { it.readText() }
        val objectDatabaseVersionType: Type = object : TypeToken<ObjectDatabaseVersion?>() {}.type
        val gson = Gson()
        return gson.fromJson<ObjectDatabaseVersion>(
            versionsAsString,
            objectDatabaseVersionType
        )
    }

    /**
     * Checks for the file on every call but opens it only while the cache is empty. A caught
     * SQLiteException or NullPointerException is logged, and then the current cache, possibly
     * null, is returned.
     */
    fun getDb(context: Context): SQLiteDatabase? {
        try {
            if (File(getDbFileName(context)).exists()) {
                if (this.db == null) {
                    this.db = SQLiteDatabase.openDatabase(
                        getDbFileName(context),
                        null,
                        SQLiteDatabase.OPEN_READWRITE
                    )
                }
            } else {
                LogUtility.w(TAG, "Database is missing.")
                return null
            }
        } catch (exception: SQLiteException) {
            // Use logging, don't just swallow the error!
            LogUtility.e(TAG, exception)
        } catch (exception: NullPointerException) {
            // Use logging, don't just swallow the error!
            LogUtility.e(TAG, exception)
        }
        return this.db
    }

    /**
     * Clearing the field keeps getDb from handing out a closed handle.
     */
    fun closeDb() {
        if (this.db != null) {
            this.db!!.close()
            this.db = null
        }
    }
}

/*
 * Keeps an upload queue of local files in the files table. addToUpload inserts one row per path
 * with sync set to pending, and the query methods return pending rows through getFromDb. The
 * setSync methods mark a row completed or in error, or count a failed attempt. A row counts as
 * pending while sync is 0 and its failCount is below the limit the query uses, so each counted
 * failure brings it closer to dropping out.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.webkit.MimeTypeMap

import java.io.File

import no.qualebex.collectorpro.domain.logging.LogUtility

object FileDao {

    const val DB_FILE_TABLE = "files"

    const val DB_FILE_ID = "_id"
    const val DB_FILE_GUID = "guid"
    const val DB_FILE_QTYPE = "queueType"
    const val DB_FILE_FUNCTYPE = "functionType"
    const val DB_FILE_NAME = "name"
    const val DB_FILE_TYPE = "type"
    const val DB_FILE_PATH = "path"
    const val DB_FILE_SIZE = "size"
    const val DB_FILE_ORIGIN = "origin"
    const val DB_FILE_SYNC = "sync"
    const val DB_FILE_SYNCWIFIONLY = "syncwifionly"
    const val DB_FILE_FAILCOUNT = "failCount"
    const val DB_FILE_MESSAGE = "message"
    const val DB_FILE_DATA = "data"

    /**
     * These are values of the sync column: 0 means pending and 9 means error. setSyncCompleted
     * writes 1 directly.
     */
    private const val FILE_SYNC_PENDING = 0
    private const val FILE_SYNC_ERROR = 9


    /**
     * Returns pending rows whose failCount is strictly below the limit. With a limit of 20, a row
     * that has failed 19 times is included and one that has failed 20 times is not.
     */
    fun getPendingAllToUploads(failCount: Int, db: SQLiteDatabase): Cursor? {
        return getFromDb(
            DB_FILE_SYNC + " = ? AND " +
                    DB_FILE_FAILCOUNT + " < ?  ",
            arrayOf(FILE_SYNC_PENDING.toString(),
                failCount.toString()),
            db)
    }


    /**
     * Check if we have any fileItems queuePending to upload entries in the DB.
     * @return true if we do, false otherwise
     */
    fun isPending(db: SQLiteDatabase, tag: String): Boolean {
        var isPending = false
        // Uses a fixed limit of 20, so rows that have failed that many times no longer count as
        // pending.
        val cursor = getPendingAllToUploads(20, db)
        if (cursor != null && cursor.moveToFirst()) {
            isPending = true
            LogUtility.d(tag, "Pending AttachmentFile upload count: " + cursor.count)
        }
        cursor?.close()
        return isPending
    }

    fun addToUpload(funcType: Int, qType: Int, guid: String?, path: String, db: SQLiteDatabase): Long {
        // A return of 0 means the path is already queued. The overload called next repeats the
        // same check before inserting with null data.
        return if (checkIfExist(path, db)) {
            0
        } else addToUpload(funcType, qType, guid, path, null, db)
    }

    fun addToUpload(funcType: Int,
                    qType: Int,
                    guid: String?,
                    path: String,
                    data: String?,
                    db: SQLiteDatabase
    ): Long {
        if (checkIfExist(path, db)) {
            return 0
        }
        // File is used only for the name and the length. java.io.File.length() returns 0 for a
        // path that does not exist.
        val file = File(path)
        val values = ContentValues()
        values.put(DB_FILE_FUNCTYPE, funcType)
        values.put(DB_FILE_QTYPE, qType)
        values.put(DB_FILE_GUID, guid)
        values.put(DB_FILE_NAME, file.name)
        // Stores the extension taken from the path, for example jpg for /a/b/photo.jpg, not a MIME
        // type.
        values.put(DB_FILE_TYPE,
            MimeTypeMap.getFileExtensionFromUrl(path))
        values.put(DB_FILE_PATH, path)
        values.put(DB_FILE_SIZE, file.length())
        values.put(DB_FILE_ORIGIN, 0)
        values.put(DB_FILE_DATA, data)
        // New rows start pending (0), with origin and wifi-only also set to 0. failCount and
        // message are not set here.
        values.put(DB_FILE_SYNC, 0)
        values.put(DB_FILE_SYNCWIFIONLY, 0)
        // Returns the new row id from SQLiteDatabase.insert, which is -1 if the insert fails.
        return db.insert(DB_FILE_TABLE, null, values)
    }

    /**
     * Setting sync to 1 removes the row from every pending query, since they all require sync 0.
     */
    fun setSyncCompleted(id: Int, db: SQLiteDatabase) {
        val values = ContentValues()
        values.put(DB_FILE_SYNC, 1)
        db.update(DB_FILE_TABLE, values, "$DB_FILE_ID=$id",
            null)
    }

    /**
     * Counts the failure, stores the message and sets sync to 9, so the row leaves the pending
     * queries whatever its failCount.
     */
    fun setSyncError(id: Int, error: String, db: SQLiteDatabase) {
        db.execSQL(
            "UPDATE " + DB_FILE_TABLE + " SET " + DB_FILE_FAILCOUNT + " = " +
                    DB_FILE_FAILCOUNT + " + 1 , " + DB_FILE_MESSAGE + " = ? " + "," + DB_FILE_SYNC +
                    " = ? WHERE " + DB_FILE_ID + "=" + id, arrayOf(error, FILE_SYNC_ERROR.toString())
        )
    }

    /**
     * Counts the failure and stores the message but leaves sync unchanged. The row stays pending
     * until its failCount reaches the limit of the query that reads it.
     */
    fun setSyncFailed(id: Int, error: String, db: SQLiteDatabase) {
        db.execSQL(
            "UPDATE " + DB_FILE_TABLE + " SET " + DB_FILE_FAILCOUNT + " = " +
                    DB_FILE_FAILCOUNT + " + 1 , " + DB_FILE_MESSAGE + " = ? WHERE " + DB_FILE_ID +
                    "=" + id, arrayOf(error)
        )
    }

    private fun getPendingUploads(guid: String,
                                  qType: String,
                                  db: SQLiteDatabase
    ): Cursor? {
        // Returns pending rows for one guid and queue type whose failCount is below 900000. qType
        // is compared as bound text.
        return getFromDb(
            DB_FILE_GUID + " = ? AND " + DB_FILE_SYNC + " = ? AND " +
                    DB_FILE_FAILCOUNT + " < ? " + " AND " + DB_FILE_QTYPE + " = ? ",
            arrayOf(guid, FILE_SYNC_PENDING.toString(), "900000", qType),
            db
        )
    }

    fun getPendingUploadsWithGuid(
        guid: String,
        qType: Int,
        db: SQLiteDatabase
    ): Cursor? {
        return getPendingUploads(guid, qType.toString(), db)
    }

    /**
     * Matches any row with this path, whatever its sync state, so a completed or failed file
     * cannot be queued again under the same path.
     */
    private fun checkIfExist(path: String, db: SQLiteDatabase): Boolean {
        val tmp = getFromDb(
            "$DB_FILE_PATH = ? ",
            arrayOf(path), db
        )
        var result = false
        if (tmp != null && tmp.moveToFirst()) {
            result = true
        }
        tmp?.close()
        return result
    }

    private fun getFromDb(
        whereClause: String,
        whereArgs: Array<String>,
        db: SQLiteDatabase
    ): Cursor? {
        // Every read returns _id, guid, queueType, path and data, sorted by ascending _id. Other
        // columns, such as name or failCount, are not in the cursor.
        return db.query(
            DB_FILE_TABLE,
            arrayOf(
                DB_FILE_ID,
                DB_FILE_GUID,
                DB_FILE_QTYPE,
                DB_FILE_PATH,
                DB_FILE_DATA
            ),
            whereClause, whereArgs, null, null, DB_FILE_ID
        )
    }



}

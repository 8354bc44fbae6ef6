/*
 * Keeps a queue of pending uploads in the queue table, each row identified by mode, type and two
 * refs. add enqueues an item or, if an equal row exists, sets its upload flag back to 0. getQueue
 * reads rows still to upload whose fail count is within a limit. setError and uploadDone record
 * the outcome of an attempt, and removeFromQueue deletes rows by id or by key. isPending combines
 * this queue with FileDao.isPending, and printQueTable renders rows as text.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import no.qualebex.collectorpro.domain.logging.LogUtility

object QueueDao {
    const val DB_QUEUE_TABLE = "queue"
    const val DB_QUEUE_ID = "_id"
    const val DB_QUEUE_MODE = "mode"
    const val DB_QUEUE_TYPE = "type"
    const val DB_QUEUE_REF = "ref"
    const val DB_QUEUE_REF2 = "ref2"
    const val DB_QUEUE_FAILCOUNT = "failCount"
    const val DB_QUEUE_UPLOAD = "upload"
    const val DB_QUEUE_MESSAGE = "message"

    //region Queue Control
    const val QMODE_GET = 0
    const val QMODE_POST = 1
    const val QTYPE_REGDATA = 1
    const val QTYPE_WODATA = 2
    const val QTYPE_IMAGES = 3
    const val QTYPE_GPSTRAILS = 4
    const val QTYPE_STATUS_AND_STATUS_IMAGES = 5
    const val QTYPE_STATUSIMAGES = 6
    const val QTYPE_OBJECTDB = 7
    const val QTYPE_SIGNATURE = 8
    const val QTYPE_ALL_STATUSES = 9
    const val QTYPE_ATTACHMENTS = 10


    /**
     * Returns true when at least one row has upload 0 and failCount at most 20. Otherwise it
     * returns what FileDao.isPending reports; that check runs only when the queue check finds
     * nothing. The cursor is closed before returning.
     */
    fun isPending(db : SQLiteDatabase, tag : String): Boolean {
        var retValue = false
        val c = getQueue(20,db, tag)
        if (c != null && c.moveToFirst()) {
            LogUtility.i(tag,"isPending() >> ${c.count} Queue items pending to upload.")
            retValue = true
        } else if (FileDao.isPending(db,tag)) {
            LogUtility.i(tag,"isPending() >>  File queue pending to upload.")
            retValue = true
        }
        c?.close()
        return retValue
    }

    /**
     * The failCount limit is inclusive: with a limit of 20, a row that has failed 20 times is
     * still returned, but one at 21 is not. Returns null on SQLiteException; otherwise the caller
     * owns the cursor and must close it.
     */
    fun getQueue(failCount : Int, db: SQLiteDatabase, tag: String): Cursor?{

        var result: Cursor?
        try {
            result = db.query(DB_QUEUE_TABLE,
                    null,
                    "$DB_QUEUE_UPLOAD= 0 AND $DB_QUEUE_FAILCOUNT <= $failCount",
                    null,
                    null,
                    null,
                    null)
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
            result = null
        }
        return result
    }


    /**
     * Deletes the row with this _id; an unknown id deletes nothing. SQLiteException is logged and
     * not rethrown.
     */
    fun removeFromQueue(id: Long, db: SQLiteDatabase, tag: String){
        try {
            LogUtility.i(tag,"remove() >> Removing from the queue. Id :$id")
            db.delete(DB_QUEUE_TABLE, "$DB_QUEUE_ID =$id", null)
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }
    }

    /**
     * Sets upload back to 0 without touching failCount or message, so a re-added item keeps its
     * earlier fail count and last error.
     */
    private fun resetUpload(id: Long, db: SQLiteDatabase){
        val values = ContentValues()
        values.put(DB_QUEUE_UPLOAD, 0)
        db.update(DB_QUEUE_TABLE, values, "$DB_QUEUE_ID=$id", null)
    }

    /**
     * Deletes every row whose mode, type, ref and ref2 all equal the given values, which can be
     * more than one row.
     */
    fun removeFromQueue(quemode: Int,
                        quetype: Int,
                        queref: String,
                        queref2: String,
                        db: SQLiteDatabase,
                        tag: String){
        try {
            LogUtility.i(tag,"remove() >> Removing from the queue. type :$quetype")
            db.delete(DB_QUEUE_TABLE, "$DB_QUEUE_MODE=? AND $DB_QUEUE_TYPE=? AND $DB_QUEUE_REF=? AND $DB_QUEUE_REF2=?",
                arrayOf(quemode.toString(), quetype.toString(), queref, queref2))
        } catch (e: SQLiteException) {
            LogUtility.e(tag, e)
        }
    }

    /**
     * Adds one to failCount and stores error as the message. Once failCount passes the limit given
     * to getQueue, the row is no longer returned there. Exceptions from execSQL reach the caller.
     */
    fun setError(id: Long,  error: String, db:SQLiteDatabase){
        val query = "UPDATE $DB_QUEUE_TABLE SET $DB_QUEUE_FAILCOUNT = $DB_QUEUE_FAILCOUNT + 1 , $DB_QUEUE_MESSAGE = ? WHERE $DB_QUEUE_ID=$id"
        db.execSQL(query, arrayOf(error))
    }

    /**
     * Upload 1 excludes the row from getQueue and isPending. The row is kept, so printQueTable
     * lists it when printUploaded is true.
     */
    fun uploadDone(id: Long, db: SQLiteDatabase){
        val values = ContentValues()
        values.put(DB_QUEUE_UPLOAD, 1)
        db.update(DB_QUEUE_TABLE, values, "$DB_QUEUE_ID=$id", null)
    }

    /**
     * Returns the _id of the queued row. That is the existing row when isAlreadyAdded finds a
     * match; otherwise it is the new row id from insert, which is -1 if the insert fails. Example:
     * adding mode 1, type 3, ref "a" twice returns the same id both times, and the second call
     * sets upload back to 0.
     */
    fun add(quemode: Int,
            quetype: Int,
            queref: String?,
            queref2: String?,
            db: SQLiteDatabase,
            tag: String
    ) : Long{
        val retValue:Long
        // Avoid redundant queue items to be written to the database.
        val rowId = isAlreadyAdded(quemode,quetype,queref,queref2,db, tag)
        if (rowId > 0){
            retValue = rowId
            LogUtility.i(tag ,"Adding to queue SKIPPED, already in the queue. Id:" + retValue
                + " Type : " + quetype + " ref : " +queref)
            resetUpload(retValue, db)
        } else {
            val values = ContentValues()
            values.put(DB_QUEUE_MODE, quemode)
            values.put(DB_QUEUE_TYPE, quetype)
            values.put(DB_QUEUE_REF, queref)
            values.put(DB_QUEUE_REF2, queref2)
            retValue = db.insert(DB_QUEUE_TABLE, null, values)
        }

        return retValue
    }

     //endregion

    fun printQueTable(db: SQLiteDatabase, printUploaded: Boolean): String{
        val buff = StringBuilder()
        val i = if (printUploaded) 1 else 0
        // Lists at most the 300 newest rows, with upload 1 when printUploaded and 0 otherwise.
        val selectQuery = "SELECT * FROM $DB_QUEUE_TABLE WHERE $DB_QUEUE_UPLOAD=$i ORDER BY $DB_QUEUE_ID DESC LIMIT 300"
        // rawQuery is not wrapped in a try, so a SQLiteException reaches the caller.
        val c = db.rawQuery(selectQuery, null)
        if (c.moveToFirst()) {
            buff.append(" $DB_QUEUE_ID | $DB_QUEUE_MODE  |  $DB_QUEUE_TYPE  |  $DB_QUEUE_REF  |  $DB_QUEUE_REF2  |  $DB_QUEUE_FAILCOUNT  |  $DB_QUEUE_UPLOAD  |  $DB_QUEUE_MESSAGE\n")
            do {
                buff.append(" " + c.getString(c.getColumnIndexOrThrow(DB_QUEUE_ID)) + "  |  ")
                buff.append(c.getString(c.getColumnIndexOrThrow(DB_QUEUE_MODE)) + "  |  ")
                buff.append(c.getString(c.getColumnIndexOrThrow(DB_QUEUE_TYPE)) + "  |  ")
                buff.append(c.getString(c.getColumnIndexOrThrow(DB_QUEUE_REF)) + "  |  ")
                buff.append(c.getString(c.getColumnIndexOrThrow(DB_QUEUE_REF2)) + "  |  ")
                buff.append(c.getString(c.getColumnIndexOrThrow(DB_QUEUE_FAILCOUNT)) + "  |  ")
                buff.append(c.getString(c.getColumnIndexOrThrow(DB_QUEUE_UPLOAD)) + "  |  ")
                buff.append(c.getString(c.getColumnIndexOrThrow(DB_QUEUE_MESSAGE)) + "\n")
            } while (c.moveToNext())
            // This is the number of rows this query returned, so it is at most 300, not the size
            // of the whole table.
            buff.append(" Queue count is : " + c.count)
        } else buff.append(" Queue table returned no results.")
        c.close()
        return buff.toString()

    }


    /**
     * Returns the _id of the first row with the same mode, type, ref and ref2. It returns 0 when
     * no row matches or the query throws; add treats any value above 0 as a match.
     */
    private fun isAlreadyAdded(quemode: Int, quetype: Int, queref: String?, queref2: String?, db: SQLiteDatabase, tag: String): Long {
        var retValue: Long = 0
        try {
            // A null ref matches a stored SQL NULL, which "=?" never does.
            val selectQuery = "$DB_QUEUE_MODE=? AND $DB_QUEUE_TYPE=? AND " +
                (if (queref == null) "$DB_QUEUE_REF IS NULL" else "$DB_QUEUE_REF=?") + " AND " +
                (if (queref2 == null) "$DB_QUEUE_REF2 IS NULL" else "$DB_QUEUE_REF2=?")
            // listOfNotNull drops null refs so the arguments line up with the ? placeholders left
            // in the clause. For example, ref null and ref2 "x" give three arguments: mode, type
            // and "x".
            val selectArgs = listOfNotNull(quemode.toString(), quetype.toString(), queref, queref2).toTypedArray()
            db.query(DB_QUEUE_TABLE, null, selectQuery, selectArgs, null, null, null).use { cursor -> if (cursor.moveToFirst()) retValue = cursor.getLong(cursor.getColumnIndexOrThrow(DB_QUEUE_ID)) }
        } catch (e: SQLiteException) { LogUtility.e(tag, e) }
        return retValue
    }
}

/*
 * Keeps one remembered value per integer id in the DataFieldLastValue table. addToRememberValue
 * writes the value and getLastValue reads it back.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

/**
 * Remember value per DataField Database Access Object.
 */
object RememberDao {

    const val DB_REMEMBER_TABLE = "DataFieldLastValue"
    const val DB_REMEMBER_ID = "_id"
    const val DB_REMEMBER_VALUE = "value"



    /**
     * When the new row breaks a uniqueness constraint, such as one on _id, CONFLICT_REPLACE
     * deletes the old row and inserts this one instead of failing.
     */
    fun addToRememberValue(db:SQLiteDatabase, rememberId:Int, rememberValue:String){
        val values = ContentValues()
        values.put(DB_REMEMBER_ID, rememberId)
        values.put(DB_REMEMBER_VALUE, rememberValue)
        db.insertWithOnConflict(DB_REMEMBER_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }


    /**
     * Returns null when no row has this id. Exceptions from query are not caught, and use closes
     * the cursor.
     */
    fun getLastValue(db:SQLiteDatabase, rememberId:Int): String?{
        var retValue: String? = null
        val query = "$DB_REMEMBER_ID=$rememberId"
        db.query(DB_REMEMBER_TABLE, arrayOf(DB_REMEMBER_ID,DB_REMEMBER_VALUE), query, null, null, null, null).use { cursor ->
            if (cursor.moveToFirst()) retValue =  cursor.getString(cursor.getColumnIndexOrThrow(DB_REMEMBER_VALUE))
        }
        return retValue
    }
}

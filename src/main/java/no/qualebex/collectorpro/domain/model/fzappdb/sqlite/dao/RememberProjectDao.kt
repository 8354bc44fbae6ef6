/*
 * Keeps one remembered value per integer function type in the DataFieldLastProjectValue table.
 * addToRememberValue writes the value and getLastValue reads it back.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

/**
 * Project specific Remember value per DataField Database Access Object.
 */
object RememberProjectDao {

    const val DB_REMEMBER_PROJECT_TABLE = "DataFieldLastProjectValue"
    const val DB_REMEMBER_PROJECT_FUNCTION_TYPE = "FunctionType"
    const val DB_REMEMBER_PROJECT_VALUE = "value"



    /**
     * No _id is supplied. A row therefore replaces an older one only when it breaks a uniqueness
     * constraint on the table; CONFLICT_REPLACE then deletes the old row instead of failing the
     * insert.
     */
    fun addToRememberValue(db: SQLiteDatabase, functionType:Int, rememberValue:String){
        val values = ContentValues()
        values.put(DB_REMEMBER_PROJECT_FUNCTION_TYPE, functionType)
        values.put(DB_REMEMBER_PROJECT_VALUE, rememberValue)
        db.insertWithOnConflict(DB_REMEMBER_PROJECT_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }


    /**
     * Reads the value of the first row with this FunctionType, or null when there is none. use
     * closes the cursor even if reading throws, and exceptions from query reach the caller.
     */
    fun getLastValue(db: SQLiteDatabase, functionType:Int): String?{
        var retValue: String? = null
        val query = "$DB_REMEMBER_PROJECT_FUNCTION_TYPE=$functionType"
        db.query(DB_REMEMBER_PROJECT_TABLE, arrayOf(DB_REMEMBER_PROJECT_FUNCTION_TYPE,DB_REMEMBER_PROJECT_VALUE), query, null, null, null, null).use { cursor ->
            if (cursor.moveToFirst()) retValue =  cursor.getString(cursor.getColumnIndexOrThrow(
                DB_REMEMBER_PROJECT_VALUE))
        }
        return retValue
    }



}

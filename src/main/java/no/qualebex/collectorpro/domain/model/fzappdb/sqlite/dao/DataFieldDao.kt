/*
 * Reads form field definitions from the DataField table, mostly limited to active fields with
 * IsWebField 0. Most methods return an open cursor sorted by Position, which the caller owns and
 * must close. getFieldByTagName and isFactoryDataField instead read their cursor inside use and
 * return a JSONObject or a Boolean. The lookup, function and quick-registration queries join
 * DataField with MobileDataFieldSetting, Functions or DataFieldDefaultData. SQLite errors are
 * logged under the caller-supplied tag.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import no.qualebex.collectorpro.domain.logging.LogUtility
import org.json.JSONException
import org.json.JSONObject

object DataFieldDao {
    /* Table: 'DataField' */
    private const val DB_DATA_FIELD_TABLE = "DataField"
    const val DB_DATA_FIELD_ID = "_id"
    private const val DB_DATA_FIELD_TAG = "Tag"
    const val DB_DATA_FIELD_TITLE = "Title"
    private const val DB_DATA_FIELD_TYPE = "Type"
    const val DB_DATA_FIELD_FORM_ID = "FormId"
    const val DB_DATA_FIELD_POSITION = "Position"
    const val DB_DATA_FIELD_CONDITIONS = "Conditions"
    private const val DB_DATA_FIELD_IS_WEB_FIELD = "IsWebField"
    private const val DB_DATA_FIELD_IS_ACTIVE = "IsActive"
    const val DB_DATA_FIELD_TYPE_ID = "DataFieldTypeId"
    const val DB_DATA_FIELD_TRIGGERS = "DataFieldTriggers"

    /* Table: 'DataFieldDefaultData' */
    private const val DB_DATA_FIELD_DEFAULT_DATA_TABLE = "DataFieldDefaultData"
    private const val DB_DATA_FIELD_DEFAULT_DATA_DATA_FIELD_ID = "DataFieldId"
    private const val DB_DATA_FIELD_DEFAULT_DATA_IS_VISIBLE = "IsVisible"

    fun getFormFields(formID: Int, db: SQLiteDatabase, tag: String): Cursor? {
        // The cursor starts as null so that a failed query still reaches the final return as null.
        // The info log is skipped because the throw comes before it.
        var cursor: Cursor? = null
        try {
            cursor = db.query(
                DB_DATA_FIELD_TABLE, null,
                " " + DB_DATA_FIELD_FORM_ID + " = '" + formID + "' AND " + DB_DATA_FIELD_IS_WEB_FIELD
                        + " = 0 AND " + DB_DATA_FIELD_IS_ACTIVE + " = 1",
                null, null, null, DB_DATA_FIELD_POSITION)

            LogUtility.i(tag, "getFormFields >> formID: $formID")

        } catch (ex: SQLiteException) {
            LogUtility.e(tag, ex)
        }

        return cursor
    }

    fun getFormFields(formIdList: List<Int>, db: SQLiteDatabase, tag: String): Cursor? {
        val cursor: Cursor?
        try {
            // The ids are joined with ", ", so [2, 5] gives "FormId IN (2, 5)". Rows from all
            // listed forms share one Position ordering and are not grouped by form.
            cursor = db.query(
                DB_DATA_FIELD_TABLE, null,
                " " + DB_DATA_FIELD_FORM_ID + " IN (" + formIdList.joinToString() + ") AND " + DB_DATA_FIELD_IS_WEB_FIELD
                        + " = 0 AND " + DB_DATA_FIELD_IS_ACTIVE + " = 1",
                null, null, null, DB_DATA_FIELD_POSITION)
        } catch (ex: SQLiteException) {
            LogUtility.e(tag, ex)
            return null
        }

        return cursor
    }

    fun getField(fieldId: Int, db: SQLiteDatabase, tag: String): Cursor? {
        val cursor: Cursor?
        try {
            // The same active and non-web conditions apply here. An inactive or web field
            // therefore yields an empty cursor, not null.
            cursor = db.query(
                DB_DATA_FIELD_TABLE, null,
                " " + DB_DATA_FIELD_ID + " = '" + fieldId + "' AND " + DB_DATA_FIELD_IS_WEB_FIELD
                        + " = 0 AND " + DB_DATA_FIELD_IS_ACTIVE + " = 1",
                null, null, null, DB_DATA_FIELD_POSITION)
        } catch (ex: SQLiteException) {
            LogUtility.e(tag, ex)
            return null
        }

        return cursor
    }

    fun getFormFieldsWithDataFieldType(
        formID: Int, dataFieldType: Int, db: SQLiteDatabase, tag: String
    ): Cursor? {
        val cursor: Cursor?
        try {
            // The type filter sits on top of the usual form, active and non-web filters. A type
            // with no matching fields gives an empty cursor.
            cursor = db.query(
                DB_DATA_FIELD_TABLE, null,
                " " + DB_DATA_FIELD_FORM_ID + " = '" + formID + "' AND " + DB_DATA_FIELD_TYPE_ID
                        + " = " + dataFieldType + " AND " + DB_DATA_FIELD_IS_WEB_FIELD
                        + " = 0 AND " + DB_DATA_FIELD_IS_ACTIVE + " = 1",
                null, null, null, DB_DATA_FIELD_POSITION)
        } catch (ex: SQLiteException) {
            LogUtility.e(tag, ex)
            return null
        }

        return cursor
    }

    fun getFormFieldsByFunctionId(
           functionId:Int, db: SQLiteDatabase, tag: String
    ): Cursor?{

        val cursor: Cursor?

        try {
            // SELECT * returns the columns of both tables, so FormId appears twice. No active,
            // web-field or Position filtering or sorting is applied.
            cursor = db.rawQuery(
                "SELECT * " + " from DataField join Functions on DataField.FormId = Functions.FormId" + " WHERE Functions._id = ?", arrayOf(functionId.toString())
            )
        } catch (ex: SQLiteException) {
            LogUtility.e(tag, ex)
            return null
        }

        return cursor
    }

    fun getFormFieldsForLookup(
        funcNameId:Int, db: SQLiteDatabase, tag: String
    ): Cursor?{

        // Only DataField columns are selected, for fields whose MobileDataFieldSetting row for
        // this function has IsEntitleForSearch = 1, sorted by Position. The active and web-field
        // filters are not used here.
        val query1 = "Select DataField.* from DataField JOIN MobileDataFieldSetting ON MobileDataFieldSetting.DataFieldId = DataField._id WHERE MobileDataFieldSetting.FunctionId = "+funcNameId+" AND MobileDataFieldSetting.IsEntitleForSearch = 1"+ " ORDER BY DataField.Position"

        var cursor: Cursor? = null

        // On failure the exception is logged and the cursor stays null.
        try{
            cursor = db.rawQuery(query1, null)

        }catch (ex: SQLiteException){
            LogUtility.e(tag, ex)
        }
        return cursor
    }

    fun getFieldByTagName(formId:Int,tagName:String, db: SQLiteDatabase, tag: String): JSONObject{
        // The tag is bound as a query argument. Only the first match by Position is used. The
        // object stays empty when the tag is not found, when the type differs, or on an SQLite or
        // JSON error.
        val fieldJson=JSONObject()
        try {
            db.query(
                DB_DATA_FIELD_TABLE, null,
                DB_DATA_FIELD_FORM_ID + "= '" + formId + "' AND " + DB_DATA_FIELD_IS_WEB_FIELD
                        + " = 0 AND " + DB_DATA_FIELD_IS_ACTIVE + " = 1 AND $DB_DATA_FIELD_TAG=?",
                arrayOf(tagName), null, null,
                "$DB_DATA_FIELD_POSITION ASC"
            ).use { cursor ->
                if(cursor != null && cursor.moveToFirst()){
                    val dataFieldTypeId=cursor.getInt(cursor.getColumnIndexOrThrow(DB_DATA_FIELD_TYPE_ID))
                    // A type-1 field with _id 42 yields {"DataFieldTypeId":1,"DataFieldId":42}. A
                    // found field of any other type leaves the object empty and logs nothing.
                    if(dataFieldTypeId == 1){
                        fieldJson.put(DB_DATA_FIELD_TYPE_ID, cursor.getInt(
                            cursor.getColumnIndexOrThrow(
                                DB_DATA_FIELD_TYPE_ID)))
                        fieldJson.put(DB_DATA_FIELD_DEFAULT_DATA_DATA_FIELD_ID, cursor.getInt(
                            cursor.getColumnIndexOrThrow(DB_DATA_FIELD_ID)))
                    }

                } else{
                    LogUtility.e(tag, "Data Fields tag not found Tag Name :$tagName")
                }
            }
        } catch (ex: SQLiteException) {
            LogUtility.e(tag, ex)
        }catch (ex : JSONException){
            LogUtility.e(tag, ex)
        }
        return fieldJson
    }

    fun isFactoryDataField(
        dataFieldId:Int, db: SQLiteDatabase, tag: String
    ): Boolean {
        try {
            // Returns true only for an active, non-web field whose Tag is exactly 'Factory'. use
            // closes the cursor on return, and a successful moveToFirst already means count is at
            // least 1.
            db.query(
                DB_DATA_FIELD_TABLE, null,
                DB_DATA_FIELD_ID + "= '" + dataFieldId + "' AND " + DB_DATA_FIELD_IS_WEB_FIELD
                        + " = 0 AND " + DB_DATA_FIELD_IS_ACTIVE + " = 1 AND $DB_DATA_FIELD_TAG='Factory'",
                null, null, null,
                "$DB_DATA_FIELD_POSITION ASC"
            ).use { cursor ->
                return cursor.moveToFirst() && cursor.count >= 1
            }
        } catch (ex: SQLiteException) {
            LogUtility.e(tag, ex)
            return false
        }
    }

    fun getVisibleFormFieldsForQuickRegistrations(
        formId: Int, db: SQLiteDatabase, tag: String
    ):Cursor? {
        val cursor: Cursor?
        try{
            // The left join keeps fields that have no DataFieldDefaultData row, but their
            // IsVisible is null, so they pass only through the type clause. Fields with
            // DataFieldTypeId 6 or 3 are included whatever their IsActive or visibility. Other
            // fields need IsActive 1 and IsVisible 1, and IsWebField 0 applies to all. A field
            // with several default-data rows appears once per row.
            cursor = db.rawQuery(
                "SELECT DataField.* FROM "+ DB_DATA_FIELD_TABLE+" LEFT JOIN "+ DB_DATA_FIELD_DEFAULT_DATA_TABLE +" on "+DB_DATA_FIELD_TABLE+"."+ DB_DATA_FIELD_ID+" = "+ DB_DATA_FIELD_DEFAULT_DATA_TABLE+"."+ DB_DATA_FIELD_DEFAULT_DATA_DATA_FIELD_ID + "" +
                        " WHERE " + DB_DATA_FIELD_FORM_ID + "=? AND " + DB_DATA_FIELD_IS_WEB_FIELD + " = 0 AND ((" +
                        DB_DATA_FIELD_IS_ACTIVE + " = 1 AND "+ DB_DATA_FIELD_DEFAULT_DATA_TABLE +".IsVisible = 1 ) OR ( "+ DB_DATA_FIELD_TABLE +"."+ DB_DATA_FIELD_TYPE_ID +" = 6 OR "+ DB_DATA_FIELD_TABLE+"."+ DB_DATA_FIELD_TYPE_ID +" = 3))" + " ORDER BY " + DB_DATA_FIELD_POSITION+" ASC", arrayOf(formId.toString())

            )
        }catch (ex : SQLiteException){
            LogUtility.e(tag, ex)
            return null
        }
        return cursor
    }
}

/*
 * Holds the settings of one data field, either set through the two small constructors or read from
 * a database cursor row. The cursor constructor copies the plain columns first. It then parses the
 * Conditions and DataFieldTriggers columns from JSON with Gson into the lists that hasConditions
 * and hasTriggers test. Values that are not supplied keep the defaults declared on the properties.
 */
package no.qualebex.collectorpro.ui.datafields

import android.database.Cursor
import android.os.Bundle

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables.DataFieldModel

class FieldSettings {

    /**
     * Only the cursor constructor fills formId, and the other constructors leave it at 0.
     */
    var formId = 0

    var id = 0
    /**
     * DataFieldsFactory switches on this value to choose the Field class.
     */
    var type = 0
    var fontSize = 20
    var fontColor = "#ffffff"
    var titleBackColor = "#00000000"
    var index: Long = 0
    var title: String? = null
    var position = 0
    var isReadOnly = false
    /**
     * setDataFieldSetupWithReadOnlyToTrue sets this together with isReadOnly, so it tells a
     * read-only setup apart from isReadOnly being set on its own.
     */
    var isDataFieldSetupWithReadOnly = false
    var bundle: Bundle? = null
    var funcNameId = 0
    var isOverrideUi = false
    var functionName: String? = null
    var hasLinkedObjects = false
    var functionType = 0
    var condition: List<DataFieldModel.Holder.RowDataEntity.Conditions>? = null
    var triggers:List<DataFieldModel.Holder.RowDataEntity.DataFieldTriggers>? = null

    /**
     * True only when the list is non-null and has at least one entry.
     */
    fun hasConditions() = if (condition.isNullOrEmpty()) false else !condition.isNullOrEmpty()

    fun hasTriggers() = if (triggers.isNullOrEmpty()) false else !triggers.isNullOrEmpty()

    constructor(id: Int, type: Int, title: String?) {
        this.id = id
        this.type = type
        this.title = title
    }

    /**
     * Leaves id at 0, so settings built this way carry no field id.
     */
    constructor(type: Int, title: String?, position: Int) {
        this.type = type
        this.title = title
        this.position = position
    }

    constructor(fieldCursor: Cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, and outside
        // the try below that aborts the constructor.
        id = fieldCursor.getInt(fieldCursor.getColumnIndexOrThrow("_id"))
        type = fieldCursor.getInt(fieldCursor.getColumnIndexOrThrow("DataFieldTypeId"))
        title = fieldCursor.getString(fieldCursor.getColumnIndexOrThrow("Title"))
        position = fieldCursor.getInt(fieldCursor.getColumnIndexOrThrow("Position"))
        formId = fieldCursor.getInt(fieldCursor.getColumnIndexOrThrow("FormId"))
        // Conditions are parsed outside the try, so malformed JSON here propagates out of the
        // constructor. A null column leaves condition null, because Gson returns null for null
        // input.
        setCondition(fieldCursor.getString(fieldCursor.getColumnIndexOrThrow("Conditions")))
        // Triggers are read last. A missing column or unreadable trigger JSON is logged, triggers
        // stay null and the other values remain set.
        try {
            setTriggers(fieldCursor.getString(fieldCursor.getColumnIndexOrThrow("DataFieldTriggers")))
        } catch (e: IllegalStateException) {
            LogUtility.e(TAG, e)
        } catch (e: IllegalArgumentException) {
            LogUtility.e(TAG, e)
        } catch (e: JsonParseException) {
            LogUtility.e(TAG, e)
        }
    }
    /**
     *  Set a condition list from database json string
     */
    private fun setCondition(conditions: String?) {
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds Conditions objects rather than generic maps.
        val listType: Type = object : TypeToken<Collection<DataFieldModel.Holder.RowDataEntity.Conditions>>() {}.type
        condition = Gson().fromJson(conditions, listType)
    }

    /**
     *  Set a triggers list from database json string
     */
    private fun setTriggers(triggers: String?) {
        val listType: Type = object : TypeToken<Collection<DataFieldModel.Holder.RowDataEntity.DataFieldTriggers>>() {}.type
        this.triggers = Gson().fromJson(triggers, listType)
    }

    fun setDataFieldSetupWithReadOnlyToTrue() {
        isReadOnly = true
        isDataFieldSetupWithReadOnly = true

    }

    /**
     * Gives a compact label with type, id and title for log output.
     */
    override fun toString(): String {
        return "DfTypeId :$type DF Id :$id Title:$title"
    }

    companion object {
        private const val TAG = "FieldSettings"
    }
}

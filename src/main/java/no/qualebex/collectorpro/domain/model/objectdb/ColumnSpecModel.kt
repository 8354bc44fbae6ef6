/*
 * A Gson mapping for one column's metadata. Each property is bound by @SerializedName to a
 * capitalised JSON key, so renaming a Kotlin property does not change the wire format. Keys absent
 * from the JSON keep their initializers: false, 0 or null.
 */
package no.qualebex.collectorpro.domain.model.objectdb

import com.google.gson.annotations.SerializedName

class ColumnSpecModel {
    @SerializedName("IsPrimary")
    var isPrimary: Boolean = false

    @SerializedName("Name")
    var name: String? = null

    @SerializedName("ColumnName")
    var columnName: String? = null

    @SerializedName("ColumnOrdinal")
    var columnOrdinal: Int = 0

    @SerializedName("Description")
    var description: String? = null

    @SerializedName("FieldForDisplay")
    var isFieldForDisplay: Boolean = false

    /**
     * Like the other Int fields, this reads as 0 when the key is missing.
     */
    @SerializedName("CustomListTypeId")
    var customListTypeId: Int = 0

    @SerializedName("DataType")
    var dataType: Int = 0

    @SerializedName("ReferenceTable")
    var referenceTable: Int = 0

    @SerializedName("IsNullAllowed")
    var isNullAllowed: Boolean = false

    @SerializedName("NotVisibleToUser")
    var isNotVisibleToUser: Boolean = false

    @SerializedName("IsSearchable")
    var isSearchable: Boolean = false

    @SerializedName("IsEnableSummary")
    var isEnableSummary: Boolean = false

    override fun toString(): String {
        // Lists only some fields; customListTypeId, referenceTable, isSearchable and
        // isEnableSummary never appear in the output.
        return ("ColumnSpecModel{" + ", IsPrimary=" + isPrimary + ", Name='" + name + '\'' + ", ColumnName='" + columnName + '\'' + ", ColumnOrdinal=" + columnOrdinal + ", Description='" + description + '\'' + ", FieldForDisplay=" + isFieldForDisplay + ", DataType=" + dataType + ", IsNullAllowed=" + isNullAllowed + ", NotVisibleToUser=" + isNotVisibleToUser + '}')
    }
}

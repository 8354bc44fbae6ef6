/*
 * Maps one datalookup row for both Room and Gson, and each property has separate JSON and column
 * names: functionTypeId, for example, is serialized as function_type_id and stored as functypeid.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.room.enteties

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * A row of the datalookup table that DatabaseHelper creates in the same file (fzapp.db).
 */
@Entity("datalookup")
data class DataLookup(
    @SerializedName("user_id")@ColumnInfo("userId")val userId: Int?,
    @SerializedName("description")@ColumnInfo("description") val description: String,
    @SerializedName("function_type")@ColumnInfo("functype")val functionType:Int=0,
    @SerializedName("function_type_id")@ColumnInfo("functypeid")val functionTypeId: Int=0,
    @SerializedName("criteria") @ColumnInfo("criteria")val criteria: String,
    @SerializedName("enabled") @ColumnInfo("enabled") var enabled:Int=0
) {
    /**
     * Declared outside the constructor, so the data-class equals, hashCode and copy ignore it;
     * leaving it null lets Room assign the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo("_id")
    var id: Int? = null
}

package no.qualebex.collectorpro.domain.model.fzappdb.room.enteties

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * The unique index on description means no two rows may share a description, so inserting a
 * duplicate raises a constraint conflict.
 */
@Entity(
    "functions_queries",
    indices = [Index(value = ["description"], unique = true)]
)
data class DataLookup(
    @SerializedName("user_id")@ColumnInfo("user_id")val userId: Int?,
    @SerializedName("description")@ColumnInfo("description") val description: String,
    @SerializedName("function_type")@ColumnInfo("function_type")val functionType:Int=0,
    @SerializedName("function_type_id")@ColumnInfo("function_type_id")val functionTypeId: Int=0,
    @SerializedName("criteria") @ColumnInfo("criteria")val criteria: String,
    @SerializedName("enabled") @ColumnInfo("enabled") var enabled:Int=0
) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it. Null until Room
     * assigns a key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null
}

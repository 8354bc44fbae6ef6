package no.qualebex.collectorpro.domain.model.fzappdb.room.enteties

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * Indexes functions_id so queries that filter by funcId avoid a full table scan.
 */
@Entity(
    tableName = "map_data_locations",
    indices = [Index("functions_id")]
)
/**
 * Property names differ from the stored names. For example, lookupId is stored and serialized as
 * query_id and funcId as functions_id. Queries must use the column names.
 */
data class MapData(
    @SerializedName("data_id") @ColumnInfo(name = "data_id") val dataId: Int,
    @SerializedName("guid")  @ColumnInfo(name = "guid") val guid: String,
    @SerializedName("query_id")  @ColumnInfo(name = "query_id") val lookupId: Int,
    @SerializedName("company_id")  @ColumnInfo(name = "company_id")    val companyId: Int,
    @SerializedName("username") @ColumnInfo(name = "username")  val username: String,
    @SerializedName("save_date")  @ColumnInfo(name = "save_date") val saveDate: String,
    @SerializedName("functions_id") @ColumnInfo(name = "functions_id")val funcId: Int,
    @SerializedName("function_type") @ColumnInfo(name = "function_type")   val funcType: Int,
    @SerializedName("lat") @ColumnInfo(name = "lat") val lat: Double,
    @SerializedName("lon")  @ColumnInfo(name = "lon")   val lon: Double,
    @SerializedName("map_info")@ColumnInfo(name = "map_info") val mapInfo: String?,
    @SerializedName("status")   @ColumnInfo(name = "status")  val status: Int,
    @SerializedName("from_search") @ColumnInfo(name ="from_search")  val fromSearch: Int,
    @SerializedName("own_reg") @ColumnInfo(name ="own_reg") val ownReg: Int
    ) {
        /**
         * Outside the constructor, so two rows with equal data compare equal whatever their ids.
         * Null means Room generates the key.
         */
        @PrimaryKey(autoGenerate = true)
        var id: Int? = null

}

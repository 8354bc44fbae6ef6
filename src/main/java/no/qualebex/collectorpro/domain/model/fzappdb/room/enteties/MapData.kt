package no.qualebex.collectorpro.domain.model.fzappdb.room.enteties

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * A row of the mapdata table that DatabaseHelper creates in the same file (fzapp.db).
 */
@Entity(tableName = "mapdata")
/**
 * Property names differ from the stored names. For example, lookupId is stored as lookupid and
 * serialized as query_id, and funcId is stored as funcid and serialized as functions_id. Queries
 * must use the column names.
 */
data class MapData(
    @SerializedName("data_id") @ColumnInfo(name = "dataid") val dataId: Int,
    @SerializedName("guid")  @ColumnInfo(name = "guid") val guid: String,
    @SerializedName("query_id")  @ColumnInfo(name = "lookupid") val lookupId: Int,
    @SerializedName("company_id")  @ColumnInfo(name = "companyid")    val companyId: Int,
    @SerializedName("username") @ColumnInfo(name = "username")  val username: String,
    @SerializedName("save_date")  @ColumnInfo(name = "savedate") val saveDate: String,
    @SerializedName("functions_id") @ColumnInfo(name = "funcid")val funcId: Int,
    @SerializedName("function_type") @ColumnInfo(name = "functype")   val funcType: Int,
    @SerializedName("lat") @ColumnInfo(name = "lat") val lat: Double,
    @SerializedName("lon")  @ColumnInfo(name = "lon")   val lon: Double,
    @SerializedName("map_info")@ColumnInfo(name = "mapinfo") val mapInfo: String?,
    @SerializedName("status")   @ColumnInfo(name = "status")  val status: Int,
    @SerializedName("from_search") @ColumnInfo(name = "fromsearch")  val fromSearch: Int,
    @SerializedName("own_reg") @ColumnInfo(name = "ownreg") val ownReg: Int
    ) {
        /**
         * Outside the constructor, so two rows with equal data compare equal whatever their ids.
         * Null means Room generates the key.
         */
        @PrimaryKey(autoGenerate = true)
        @ColumnInfo(name = "_id")
        var id: Int? = null

}

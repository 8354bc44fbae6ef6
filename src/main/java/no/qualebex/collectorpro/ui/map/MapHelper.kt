/*
 * Supplies map marker icons. A marker's colour comes from a status colour code, which is read from
 * the database only for type 0. A separate direction arrow icon is loaded on demand.
 */
package no.qualebex.collectorpro.ui.map

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.StatusDao

class MapHelper(ctx: Context) {

    /**
     * The database handle is obtained once at construction and reused by every colour lookup in
     * getMarkerIcon.
     */
    private val db: SQLiteDatabase = DatabaseHelper.getInstance(ctx).myWritableDatabase

    /**
     * Stays null until renderIcons is called, so callers must call renderIcons before using it.
     */
    var arrow: BitmapDescriptor? = null

    fun renderIcons() {
        arrow = BitmapDescriptorFactory.fromResource(R.drawable.roadmap_directionarrow)
    }

    /**
     * Pick a marker icon by status color. When type is 0 the color is
     * looked up in the database for the status and typeId, otherwise
     * color 1 is used.
     */
    fun getMarkerIcon(status: Int, typeId: Int, type: Int): BitmapDescriptor {
        val statusColor = if(type == 0) {
            StatusDao.getStatusColorsForFunction(db, status, typeId)
        }
        else {
            1
        }
        // Codes 0 to 6 each select a drawable, for example 4 gives the red marker and any non-zero
        // type gives 1, yellow. Any other code, such as 9 from the database, falls back to the
        // default marker tinted yellow.
        return when (statusColor) {
            0 -> BitmapDescriptorFactory.fromResource(R.drawable.map_marker_white)
            1 -> BitmapDescriptorFactory.fromResource(R.drawable.map_marker_yellows)
            2 -> BitmapDescriptorFactory.fromResource(R.drawable.map_marker_blues)
            3 -> BitmapDescriptorFactory.fromResource(R.drawable.map_marker_magentas)
            4 -> BitmapDescriptorFactory.fromResource(R.drawable.map_marker_reds)
            5 -> BitmapDescriptorFactory.fromResource(R.drawable.map_marker_greens)
            6 -> BitmapDescriptorFactory.fromResource(R.drawable.map_marker_cyans)
            else -> BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)
        }
    }
}

/*
 * Converts between WGS84 latitude/longitude and SWEREF 99 coordinates through the sweref99
 * position classes: Android fixes go to the TM projection, and a north/east pair is turned back
 * into WGS84.
 */
package no.qualebex.collectorpro.domain.roadlocation;

import android.location.Location;

import no.qualebex.collectorpro.domain.roadlocation.thirdparty.sweref99.positions.SWEREF99Position;
import no.qualebex.collectorpro.domain.roadlocation.thirdparty.sweref99.positions.WGS84Position;

public class SwedishRoadLocationProvider {

    public SwedishRoadLocationProvider() {
    }

    public SWEREF99Position getSWEREF99Position(Location location) {
        WGS84Position wgs84Pos = new WGS84Position(location.getLatitude(), location
                .getLongitude());
        return new SWEREF99Position(wgs84Pos, SWEREF99Position.SWEREFProjection.sweref_99_tm);
    }
    
    public WGS84Position convertSWEREF99ToWGS84(double north, double east) {
    	return new SWEREF99Position(north, east).toWGS84();
    }
}

/*
 * Stand-in for outside code (a SWEREF 99 / WGS 84 coordinate library that no registry serves),
 * written for this project from its callers: a WGS 84 position in decimal degrees, which
 * SWEREF99Position converts to and from SWEREF 99 TM grid coordinates.
 */
package no.qualebex.collectorpro.domain.roadlocation.thirdparty.sweref99.positions;

public class WGS84Position {

    private final double latitude;
    private final double longitude;

    /**
     * @param latitude  degrees north
     * @param longitude degrees east
     */
    public WGS84Position(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

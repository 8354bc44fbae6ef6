/*
 * Holds a latitude/longitude pair, optionally tied to the MyPoint it came from, plus mutable
 * distance fields and calculatedHp, all starting at zero.
 */
package no.qualebex.collectorpro.domain.roadlocation

import android.location.Location

class RoadPoint {
    /**
     * Null unless built from a MyPoint, and only this class can set it.
     */
    var myPoint: MyPoint? = null
        private set
    val lat: Double
    val lon: Double
    var distanceToRoad: Double = 0.0
    var distanceToRoadInMeters: Float = 0f
    var calculatedHp: Int = 0

    constructor (myPoint: MyPoint) {
        this.myPoint = myPoint
        this.lat = myPoint.location.getLatitude()
        this.lon = myPoint.location.getLongitude()
    }

    constructor(myLocation: Location) {
        this.lat = myLocation.getLatitude()
        this.lon = myLocation.getLongitude()
    }

    constructor(lat: Double, lon: Double) {
        this.lat = lat
        this.lon = lon
    }
}

/*
 * Holds one road reference point: a location built from microdegree integers, plus a road segment
 * id, a meter value and the optional road numbering fields. The main constructor fills every field
 * and then builds the description text once, so getDescription and toString both return that
 * cached string. The copying constructor keeps all road fields of an existing point but takes a
 * new location and meter value.
 */
package no.qualebex.collectorpro.domain.roadlocation

import android.location.Location

class MyPoint : AnnotatedGeoPoint {
    private val roadDetailString: String
    val location: Location
    val roadSegmentId: String
    val meterValue: Int
    private val vegKategori: String?
    private val vegNummer: Int?
    private val vegStatus: String?
    private val strekningNummer: Int?
    private val strekningDelnummer: Int?
    private val strekningMeter: Int?
    private val sideanleggDelnummer: Int?
    private val kryssDelnummer: Int?

    constructor(
        p: MyPoint,
        location: Location,
        meterValue: Int
    ) : this(
        (location.latitude * 1000000).toInt(),
        (location.longitude * 1000000).toInt(),
        p.roadSegmentId,
        meterValue,
        p.vegKategori,
        p.vegNummer,
        p.vegStatus,
        p.strekningNummer,
        p.strekningDelnummer,
        p.strekningMeter,
        p.sideanleggDelnummer,
        p.kryssDelnummer
    )

    constructor(
        latitudeE6: Int,
        longitudeE6: Int,
        roadSegmentId: String,
        meterValue: Int,
        vegKategori: String?,
        vegNummer: Int?,
        vegStatus: String?,
        strekningNummer: Int?,
        strekningDelnummer: Int?,
        strekningMeter: Int?,
        sideanleggDelnummer: Int?,
        kryssDelnummer: Int?
    ) {
        // Coordinates are given in microdegrees
        this.location =
            Location("")
        // Dividing by a double keeps the fraction, so 59913900 becomes 59.9139. A point copied
        // from a Location was truncated by toInt, so 59.9139876 comes back as 59.913987.
        this.location.setLongitude(longitudeE6 / 1000000.toDouble())
        this.location.setLatitude(latitudeE6 / 1000000.toDouble())
        this.roadSegmentId = roadSegmentId
        this.meterValue = meterValue
        this.vegKategori = vegKategori
        this.vegNummer = vegNummer
        this.vegStatus = vegStatus
        this.strekningNummer = strekningNummer
        this.strekningDelnummer = strekningDelnummer
        this.strekningMeter = strekningMeter
        this.sideanleggDelnummer = sideanleggDelnummer
        this.kryssDelnummer = kryssDelnummer
        // Must run last, after every field it reads has been assigned.
        this.roadDetailString = constructRoadDetailDescription()
    }

    /**
     * Builds the base text and adds a suffix only when strekningMeter is set; sideanleggDelnummer
     * takes precedence over kryssDelnummer when both are present. Example: E, V, 6, 1, 2 and meter
     * 350 give EV6 S1D2 m350, and with strekningMeter 40 and sideanleggDelnummer 3 the result is
     * EV6 S1D2 m350 SD3 m40. A null field is written as the text null.
     */
    private fun constructRoadDetailDescription(): String {
        var stringValue =
            vegKategori + vegStatus + vegNummer + " S" + strekningNummer + "D" + strekningDelnummer + " m" + meterValue
        if (strekningMeter != null) {
            stringValue += if (sideanleggDelnummer != null) {
                " SD" + sideanleggDelnummer + " m" + strekningMeter
            } else if (kryssDelnummer != null) {
                " KD" + kryssDelnummer + " m" + strekningMeter
            } else {
                ""
            }
        }
        return stringValue
    }

    override fun getDescription(): String {
        return this.roadDetailString
    }

    /**
     * Appends the segment id after three spaces, so this differs from getDescription, which is
     * what FetchRoadLocation displays.
     */
    override fun toString(): String {
        return this.roadDetailString + "   " + this.roadSegmentId
    }
}

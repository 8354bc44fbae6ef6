/*
 * Projects a position onto a straight road segment between two stored road points, reporting how
 * far away the segment is and the interpolated meter value at the nearest spot.
 * calculateDistanceToLine shifts both vectors so the segment's second point becomes the origin,
 * finds the clamped projection fraction, shifts the nearest point back, and hands that fraction to
 * getNewCalculatedPoint. translateToZero and translateToOriginal are exact inverses wrapped around
 * that step.
 */
package no.qualebex.collectorpro.domain.roadlocation;

import android.location.Location;

public class RoadGeometryUtility {

    public static RoadPoint calculateDistanceToLine(RoadVector line, RoadVector myLocation) {

        RoadPoint resultPoint = new RoadPoint(line.getP1().getMyPoint());
        RoadPoint origin = line.getP2();

        RoadVector translatedLine = translateToZero(line, origin);

        RoadVector translatedMyLocation = translateToZero(myLocation, origin);

        // Length of P1 minus P2. Dividing both vectors by it below makes the dot product equal
        // (a·b)/|a|², the projection fraction along the segment, where 0 is at P2 and 1 is at P1.
        double vectorLength = Math.sqrt(translatedLine.getP1().getLat() * translatedLine.getP1().getLat() + translatedLine.getP1().getLon() * translatedLine.getP1().getLon());

        RoadVector unitizedLine = new RoadVector(new RoadPoint(translatedLine.getP1().getLat() / vectorLength, translatedLine.getP1().getLon() / vectorLength), new RoadPoint(0, 0));
        RoadVector unitizedLocation = new RoadVector(new RoadPoint(translatedMyLocation.getP1().getLat() / vectorLength, translatedMyLocation.getP1().getLon() / vectorLength), new RoadPoint(0, 0));

        double dotProduct = unitizedLine.getP1().getLat() * unitizedLocation.getP1().getLat() + unitizedLine.getP1().getLon() * unitizedLocation.getP1().getLon();

        // Clamping keeps the nearest point on the segment instead of its extension. With P1 at
        // (2,0) after translation, a location at (1,1) gives 0.5 and nearest point (1,0), while
        // (3,1) gives 1.5, clamped to 1, so P1 itself.
        if (dotProduct > 1) {
            dotProduct = 1;
        } else if (dotProduct < 0) {
            dotProduct = 0;
        }

        RoadVector closestRoadLinePoint = new RoadVector(new RoadPoint(translatedLine.getP1().getLat() * dotProduct, translatedLine.getP1().getLon() * dotProduct), new RoadPoint(0, 0));
        RoadVector test = translateToOriginal(closestRoadLinePoint, origin);

        float[] results = new float[1];

        // Meter distance is taken between the untranslated nearest point and the original
        // location, while setDistanceToRoad holds the plain coordinate-space distance.
        Location.distanceBetween(test.getP1().getLat(), test.getP1().getLon(), myLocation.getP1().getLat(), myLocation.getP1().getLon(), results);
        resultPoint.setDistanceToRoadInMeters(results[0]);
        resultPoint.setDistanceToRoad(getDistance(closestRoadLinePoint, translatedMyLocation));


        resultPoint.setCalculatedHp(getNewCalculatedPoint(line, dotProduct, origin.getMyPoint().getMeterValue()));

        return resultPoint;
    }

    private static RoadVector translateToZero(RoadVector vector, RoadPoint zeropoint) {

        RoadVector translatedVector = new RoadVector();

        // Both points are null-checked because callers may pass a vector holding only P1, such as
        // a bare location.
        if (vector.getP1() != null) {
            translatedVector.setP1(new RoadPoint(vector.getP1().getLat() - zeropoint.getLat(), vector.getP1().getLon() - zeropoint.getLon()));
        }
        if (vector.getP2() != null) {
            translatedVector.setP2(new RoadPoint(vector.getP2().getLat() - zeropoint.getLat(), vector.getP2().getLon() - zeropoint.getLon()));
        }

        return translatedVector;
    }

    private static RoadVector translateToOriginal(RoadVector vector, RoadPoint zeropoint) {

        RoadVector translatedVector = new RoadVector();

        if (vector.getP1() != null) {
            translatedVector.setP1(new RoadPoint(vector.getP1().getLat() + zeropoint.getLat(), vector.getP1().getLon() + zeropoint.getLon()));
        }
        if (vector.getP2() != null) {
            translatedVector.setP2(new RoadPoint(vector.getP2().getLat() + zeropoint.getLat(), vector.getP2().getLon() + zeropoint.getLon()));
        }

        return translatedVector;
    }

    private static double getDistance(RoadVector closestRoadLinePoint, RoadVector translatedMyLocation) {
        return Math.sqrt((closestRoadLinePoint.getP1().getLat() - translatedMyLocation.getP1().getLat()) * (closestRoadLinePoint.getP1().getLat() - translatedMyLocation.getP1().getLat()) + (closestRoadLinePoint.getP1().getLon() - translatedMyLocation.getP1().getLon()) * (closestRoadLinePoint.getP1().getLon() - translatedMyLocation.getP1().getLon()));
    }

    /**
     * Linear interpolation from P2's meter value, truncated to int: P2 at 100 m, P1 at 150 m and
     * fraction 0.5 give 125.
     */
    private static int getNewCalculatedPoint(RoadVector roadLine, double dotProduct, double startMeterValue) {
        return (int) (startMeterValue + ((roadLine.getP1().getMyPoint().getMeterValue() - roadLine.getP2().getMyPoint().getMeterValue()) * dotProduct));
    }
}

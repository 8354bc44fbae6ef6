package no.qualebex.collectorpro.domain.roadlocation;

import android.content.Context;
import android.location.Location;

import java.util.List;

import no.qualebex.collectorpro.R;
import no.qualebex.collectorpro.domain.model.roaddb.SqliteRoadDatabase;

/**
 * @brief is an object that, given a geographic location, tries to find the point on the road near the location where the road is as close as possible to passing directly through the location.
 *
 */
public class RoadLocationProvider {

	private final SqliteRoadDatabase roadDatabase;
	
	public RoadLocationProvider(SqliteRoadDatabase roadDatabase) {
		this.roadDatabase = roadDatabase;
	}
	
    /**
     * Returns an UnknownGeoPoint, never null, when no segment lies within 35 m.
     */
    public AnnotatedGeoPoint findRoad(Context context, Location location) {

        MyPoint roadNearPoint = findClosestPointInSector(roadDatabase.findPointsInSector(context, location), location);

        if (roadNearPoint == null) {
            return new UnknownGeoPoint(context.getString(R.string.roadmap_no_road_found));
        }

        return createPointForLocation(location, roadNearPoint);
    }

    private AnnotatedGeoPoint createPointForLocation(Location location, MyPoint roadNearPoint) {

        return new MyPoint(roadNearPoint, location, roadNearPoint
                .getMeterValue());
    }

    /**
     * A point forms a segment only with the point just before it in the list, and only if both
     * share a road segment id. Each segment's points must therefore arrive adjacent and in road
     * order. An empty list yields null.
     */
    private MyPoint findClosestPointInSector(List<MyPoint> folkeRegistryDatas,
                                             Location location) {

        String lastRoadId = "";
        RoadPoint bestPoint = null;
        MyPoint lastMyPoint = null;
        // Starting bound in meters, far above the 35 m cutoff applied below.
        double bestDistanceToRoadPoint = 10000;

        for (MyPoint myPoint : folkeRegistryDatas) {

            if (lastMyPoint != null && lastRoadId.equals(myPoint.getRoadSegmentId())) {
                // The current point is P1 and the previous one is P2, so the meter value
                // interpolates from the previous point.
                RoadVector myPointVector = new RoadVector(new RoadPoint(myPoint), new RoadPoint(lastMyPoint));
                RoadVector clientVector = new RoadVector(new RoadPoint(location), null);

                RoadPoint pointOnLine = RoadGeometryUtility.calculateDistanceToLine(myPointVector, clientVector);
                double distance = pointOnLine.getDistanceToRoadInMeters();

                if (distance < bestDistanceToRoadPoint) {
                    bestPoint = pointOnLine;
                    bestDistanceToRoadPoint = distance;
                }
            }

            lastRoadId = myPoint.getRoadSegmentId();
            lastMyPoint = myPoint;
        }

        if (bestPoint == null)
            return null;

        //is closest find on road too far away
        if (bestPoint.getDistanceToRoadInMeters() > 35.0F) {
            return null;
        }

        // The returned point carries the interpolated meter value instead of the stored one.
        return new MyPoint(bestPoint.getMyPoint(), bestPoint
                .getMyPoint().getLocation(),
                bestPoint.getCalculatedHp());
    }
}

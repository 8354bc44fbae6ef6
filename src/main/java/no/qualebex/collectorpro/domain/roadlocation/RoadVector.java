package no.qualebex.collectorpro.domain.roadlocation;

/**
 * A pair of road points: a segment from P2 to P1, or a single position in P1 with P2 null.
 */
public class RoadVector {

    private RoadPoint p1;
    private RoadPoint p2;

    public RoadVector() {
    }

    public RoadVector(RoadPoint p1, RoadPoint p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public RoadPoint getP1() {
        return p1;
    }

    public void setP1(RoadPoint p1) {
        this.p1 = p1;
    }

    public RoadPoint getP2() {
        return p2;
    }

    public void setP2(RoadPoint p2) {
        this.p2 = p2;
    }
}

/*
 * Stand-in for outside code (a SWEREF 99 / WGS 84 coordinate library that no registry serves),
 * written for this project from its callers: a SWEREF 99 TM grid position (northing, easting in
 * metres) converted to and from WGS 84 with the Gauss-Krueger formulas that Lantmaeteriet
 * publishes (Krueger's series to fourth order in n), on the GRS 80 ellipsoid. SWEREF 99 and
 * WGS 84 are treated as the same datum, as is usual at metre level.
 */
package no.qualebex.collectorpro.domain.roadlocation.thirdparty.sweref99.positions;

import java.util.Locale;

public class SWEREF99Position {

    /**
     * Grid projections; only the national SWEREF 99 TM grid is used.
     */
    public enum SWEREFProjection {
        sweref_99_tm
    }

    // SWEREF 99 TM: GRS 80, central meridian 15 E, scale 0.9996, false easting 500 000 m.
    private static final double SEMI_MAJOR_AXIS = 6378137.0;
    private static final double FLATTENING = 1.0 / 298.257222101;
    private static final double CENTRAL_MERIDIAN = 15.0;
    private static final double SCALE = 0.9996;
    private static final double FALSE_NORTHING = 0.0;
    private static final double FALSE_EASTING = 500000.0;

    private final double northing;
    private final double easting;
    private final SWEREFProjection projection;

    /**
     * Grid coordinates in metres on SWEREF 99 TM.
     */
    public SWEREF99Position(double northing, double easting) {
        this.northing = northing;
        this.easting = easting;
        this.projection = SWEREFProjection.sweref_99_tm;
    }

    /**
     * Projects a WGS 84 position onto the given grid.
     */
    public SWEREF99Position(WGS84Position position, SWEREFProjection projection) {
        this.projection = projection;
        double[] grid = geodeticToGrid(position.getLatitude(), position.getLongitude());
        this.northing = grid[0];
        this.easting = grid[1];
    }

    public WGS84Position toWGS84() {
        double[] geodetic = gridToGeodetic(northing, easting);
        return new WGS84Position(geodetic[0], geodetic[1]);
    }

    /**
     * Whole metres, e.g. "N: 6580822 E: 674032".
     */
    @Override
    public String toString() {
        return String.format(Locale.ROOT, "N: %.0f E: %.0f", northing, easting);
    }

    // --- Gauss-Krueger projection ---------------------------------------------------------

    /** First eccentricity squared, e^2 = f(2 - f). */
    private static final double E2 = FLATTENING * (2.0 - FLATTENING);
    /** Third flattening, n = f / (2 - f). */
    private static final double N = FLATTENING / (2.0 - FLATTENING);
    /** Rectifying radius times the scale factor, k0 * a / (1 + n) * (1 + n^2/4 + n^4/64). */
    private static final double K0_A_HAT = SCALE * SEMI_MAJOR_AXIS / (1.0 + N)
            * (1.0 + N * N / 4.0 + N * N * N * N / 64.0);

    /** Latitude to conformal latitude: phi* = phi - sin cos (A + B sin^2 + C sin^4 + D sin^6). */
    private static final double[] CONFORMAL = {
            E2,
            (5.0 * pow(E2, 2) - pow(E2, 3)) / 6.0,
            (104.0 * pow(E2, 3) - 45.0 * pow(E2, 4)) / 120.0,
            1237.0 * pow(E2, 4) / 1260.0
    };

    /** Conformal latitude back to latitude: phi = phi* + sin cos (A* + B* sin^2 + ...). */
    private static final double[] CONFORMAL_INVERSE = {
            E2 + pow(E2, 2) + pow(E2, 3) + pow(E2, 4),
            -(7.0 * pow(E2, 2) + 17.0 * pow(E2, 3) + 30.0 * pow(E2, 4)) / 6.0,
            (224.0 * pow(E2, 3) + 889.0 * pow(E2, 4)) / 120.0,
            -4279.0 * pow(E2, 4) / 1260.0
    };

    /** Krueger coefficients beta1..beta4 for the forward series. */
    private static final double[] BETA = {
            N / 2.0 - 2.0 * pow(N, 2) / 3.0 + 5.0 * pow(N, 3) / 16.0 + 41.0 * pow(N, 4) / 180.0,
            13.0 * pow(N, 2) / 48.0 - 3.0 * pow(N, 3) / 5.0 + 557.0 * pow(N, 4) / 1440.0,
            61.0 * pow(N, 3) / 240.0 - 103.0 * pow(N, 4) / 140.0,
            49561.0 * pow(N, 4) / 161280.0
    };

    /** Krueger coefficients delta1..delta4 for the inverse series. */
    private static final double[] DELTA = {
            N / 2.0 - 2.0 * pow(N, 2) / 3.0 + 37.0 * pow(N, 3) / 96.0 - pow(N, 4) / 360.0,
            pow(N, 2) / 48.0 + pow(N, 3) / 15.0 - 437.0 * pow(N, 4) / 1440.0,
            17.0 * pow(N, 3) / 480.0 - 37.0 * pow(N, 4) / 840.0,
            4397.0 * pow(N, 4) / 161280.0
    };

    private static double pow(double value, int exponent) {
        double result = 1.0;
        for (int i = 0; i < exponent; i++) {
            result *= value;
        }
        return result;
    }

    /** a0 + a1 s + a2 s^2 + a3 s^3 for s = sin^2 phi. */
    private static double evenSinePolynomial(double[] coefficients, double sinSquared) {
        return coefficients[0] + sinSquared * (coefficients[1]
                + sinSquared * (coefficients[2] + sinSquared * coefficients[3]));
    }

    /** @return {northing, easting} in metres for latitude and longitude in degrees. */
    private static double[] geodeticToGrid(double latitude, double longitude) {
        double phi = Math.toRadians(latitude);
        double deltaLambda = Math.toRadians(longitude - CENTRAL_MERIDIAN);

        double sinPhi = Math.sin(phi);
        double conformal = phi - sinPhi * Math.cos(phi) * evenSinePolynomial(CONFORMAL, sinPhi * sinPhi);

        double xiPrime = Math.atan2(Math.tan(conformal), Math.cos(deltaLambda));
        double etaPrime = atanh(Math.cos(conformal) * Math.sin(deltaLambda));

        double xi = xiPrime;
        double eta = etaPrime;
        for (int j = 1; j <= 4; j++) {
            xi += BETA[j - 1] * Math.sin(2 * j * xiPrime) * Math.cosh(2 * j * etaPrime);
            eta += BETA[j - 1] * Math.cos(2 * j * xiPrime) * Math.sinh(2 * j * etaPrime);
        }
        return new double[]{K0_A_HAT * xi + FALSE_NORTHING, K0_A_HAT * eta + FALSE_EASTING};
    }

    /** @return {latitude, longitude} in degrees for northing and easting in metres. */
    private static double[] gridToGeodetic(double northing, double easting) {
        double xi = (northing - FALSE_NORTHING) / K0_A_HAT;
        double eta = (easting - FALSE_EASTING) / K0_A_HAT;

        double xiPrime = xi;
        double etaPrime = eta;
        for (int j = 1; j <= 4; j++) {
            xiPrime -= DELTA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
            etaPrime -= DELTA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
        }

        double conformal = Math.asin(Math.sin(xiPrime) / Math.cosh(etaPrime));
        double deltaLambda = Math.atan2(Math.sinh(etaPrime), Math.cos(xiPrime));

        double sinConformal = Math.sin(conformal);
        double phi = conformal + sinConformal * Math.cos(conformal)
                * evenSinePolynomial(CONFORMAL_INVERSE, sinConformal * sinConformal);

        return new double[]{Math.toDegrees(phi), CENTRAL_MERIDIAN + Math.toDegrees(deltaLambda)};
    }

    private static double atanh(double value) {
        return 0.5 * Math.log((1.0 + value) / (1.0 - value));
    }
}

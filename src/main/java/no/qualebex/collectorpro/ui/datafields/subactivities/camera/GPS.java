package no.qualebex.collectorpro.ui.datafields.subactivities.camera;

public class GPS {
    /**
     * One builder is shared by every caller, so convert must stay synchronized.
     */
    private static StringBuilder sb = new StringBuilder(20);

    /**
     * Returns the degree in the format of D/1,M/1,S/1000 from the given GPS coordinate.
     *
     *
     * @param coordinate the GPS coordinate to convert
     * @return degree in the format of D/1,M/1,S/1000
     */
    public static final synchronized String convert(double coordinate) {
        // Set coordinate to positive value for calculations.
        coordinate = coordinate > 0 ? coordinate : -coordinate;
        // The sign is dropped above, so the hemisphere comes only from latitudeRef and
        // longitudeRef.
        int degree = (int) coordinate;
        coordinate = coordinate * 60.0d - degree * 60.0d;
        int minute = (int) coordinate;
        // Parts are truncated, not rounded, and seconds are kept in thousandths. For example,
        // 7.112089 gives 7 degrees, 6.72534 minutes giving 6, then 0.72534 * 60 * 1000 = 43520.
        coordinate = (coordinate * 60.0d - minute * 60.0d) * 1000.0d;
        int second = (int) coordinate;

        // Degrees | 1 | Minutes | 1 | Seconds | 1000
        // Example: 7/1,6/1,43520/1000
        sb.setLength(0);
        sb.append(degree);
        sb.append("/1,");
        sb.append(minute);
        sb.append("/1,");
        sb.append(second);
        sb.append("/1000");
        return sb.toString();
    }

    /**
     * Returns reference for latitude which is S or N.
     *
     * @param latitude GPS coordinate
     * @return S or N as a String
     */
    public static String latitudeRef(double latitude) {
        // Zero counts as north.
        return latitude < 0.0d ? "S" : "N";
    }

    /**
     * Returns reference for longitude which is W or E.
     *
     * @param longitude GPS coordinate
     * @return W or E as a String
     */
    public static String longitudeRef(double longitude) {
        // Zero counts as east.
        return longitude < 0.0d ? "W" : "E";
    }
}

package no.qualebex.collectorpro;

public final class BuildConfig {
    public static final String APPLICATION_ID = "no.qualebex.collectorpro";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 374;
    public static final String VERSION_NAME = "4.9.10";
}

package no.qualebex.collectorpro.domain.roadlocation;

import android.location.Location;
import android.os.Bundle;

/**
 * RoadLocationListener whose methods do nothing, so a subclass overrides only what it needs.
 */
public abstract class RoadLocationAdapter implements RoadLocationListener {

    @Override
    public void onLocationChanged(Location location, AnnotatedGeoPoint myPoint) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

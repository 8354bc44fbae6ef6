package no.qualebex.collectorpro.domain.roadlocation;

import android.location.Location;
import android.os.Bundle;

import no.qualebex.collectorpro.domain.roadlocation.thirdparty.sweref99.positions.SWEREF99Position;

/**
 * SwedishRoadLocationListener whose methods do nothing, so a subclass overrides only what it
 * needs.
 */
public abstract class SwedishRoadLocationAdapter implements SwedishRoadLocationListener {

    @Override
    public void onLocationChanged(Location location, SWEREF99Position sweref99Position) {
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

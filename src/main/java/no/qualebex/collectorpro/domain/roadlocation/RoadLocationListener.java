/*
 * Callback contract mirroring Android's LocationListener, except that each location change also
 * carries the road-annotated point found for it.
 */
package no.qualebex.collectorpro.domain.roadlocation;

import android.location.Location;
import android.os.Bundle;

public interface RoadLocationListener {

    public void onLocationChanged(Location location, AnnotatedGeoPoint myPoint);

    public void onStatusChanged(String provider, int status, Bundle extras);

    public void onProviderEnabled(String provider);

    public void onProviderDisabled(String provider);
}

/*
 * Callback contract mirroring Android's LocationListener, except that each location change also
 * carries the fix converted to a SWEREF 99 position; SwedishRoadLocationManager relays its events
 * to these.
 */
package no.qualebex.collectorpro.domain.roadlocation;

import android.location.Location;
import android.os.Bundle;

import no.qualebex.collectorpro.domain.roadlocation.thirdparty.sweref99.positions.SWEREF99Position;

public interface SwedishRoadLocationListener {

    public void onLocationChanged(Location location, SWEREF99Position sweref99Position);

    public void onStatusChanged(String provider, int status, Bundle extras);

    public void onProviderEnabled(String provider);

    public void onProviderDisabled(String provider);
}

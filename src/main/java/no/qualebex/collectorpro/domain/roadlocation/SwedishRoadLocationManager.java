/*
 * Turns GPS fixes from Android's LocationManager into SWEREF 99 TM positions and relays every
 * callback to the registered listeners. Constructing it starts GPS updates at once.
 * requestLocationUpdates only adds a listener to the list that each callback walks in order, and
 * stop empties that list and unregisters from the system service.
 */
package no.qualebex.collectorpro.domain.roadlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import no.qualebex.collectorpro.domain.roadlocation.thirdparty.sweref99.positions.SWEREF99Position;

public class SwedishRoadLocationManager implements LocationListener {

    private List<SwedishRoadLocationListener> listeners = new ArrayList<SwedishRoadLocationListener>();
    private SwedishRoadLocationProvider swedishRoadLocationProvider;
    private LocationManager locationManager;

    public SwedishRoadLocationManager(Context context) {
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // Asks for a fix roughly every 1000 ms with no minimum movement, so updates keep arriving
        // even when standing still.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                1000L, 0, this);

        swedishRoadLocationProvider = new SwedishRoadLocationProvider();
    }

    public void requestLocationUpdates(SwedishRoadLocationListener myLooper) {
        // There is no duplicate check, so a listener added twice is notified twice.
        listeners.add(myLooper);
    }

    @Override
    public void onLocationChanged(Location location) {

        // The fix is converted once, and the same position object is handed to every listener.
        SWEREF99Position newLocation = swedishRoadLocationProvider.getSWEREF99Position(location);

        for (SwedishRoadLocationListener listener : listeners) {
            listener.onLocationChanged(location, newLocation);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

        for (SwedishRoadLocationListener listener : listeners) {
            listener.onProviderDisabled(provider);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {

        for (SwedishRoadLocationListener listener : listeners) {
            listener.onProviderEnabled(provider);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

        for (SwedishRoadLocationListener listener : listeners) {
            listener.onStatusChanged(provider, status, extras);
        }
    }

    public void stop() {

        listeners = new ArrayList<SwedishRoadLocationListener>();
        locationManager.removeUpdates(this);
    }
}

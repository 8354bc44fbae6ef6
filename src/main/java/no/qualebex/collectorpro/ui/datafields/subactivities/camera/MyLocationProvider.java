/*
 * Listens to the GPS location provider and keeps the latest fix, along with a flag saying whether
 * a fix is currently considered available. Updates start in the constructor and continue until
 * stop is called. The accessors read whatever fix arrived last.
 */
package no.qualebex.collectorpro.ui.datafields.subactivities.camera;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

public class MyLocationProvider implements LocationListener {

    private Location currentLocation;
    private Boolean hasLocation = false;
    private LocationManager locationManager;

    public MyLocationProvider(Context context){
        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Asks for updates at most every 500 ms with no minimum distance, so each reported fix
        // replaces the stored one.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Called when a new location is found by the GPS location provider.
        currentLocation = location;
        hasLocation=true;
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            // Losing the provider only clears the flag; currentLocation keeps the last fix, so the
            // getters still return it.
            hasLocation=false;
        }
    }

    public void onProviderEnabled(String provider) {}

    public void onProviderDisabled(String provider) {
        hasLocation=false;
    }

    public Location getCurrentLocation(){
        return currentLocation;
    }
    public void stop(){
        locationManager.removeUpdates(this);
    }

    public double getLatitude(){
        // Until the first onLocationChanged call, currentLocation is null, so these getters need a
        // fix to have arrived first.
        return currentLocation.getLatitude();
    }
    public String getStringLatitude(){
        return currentLocation.getLatitude()+"";
    }
    public double getLongitude(){
        return currentLocation.getLongitude();
    }
    public String getStringLongitude(){
        return currentLocation.getLongitude()+"";
    }
    public Boolean hasLocation(){
        return hasLocation;
    }
}

/*
 * Registers itself for updates on each enabled provider, GPS then network, and keeps the latest
 * Location it is handed, seeded with a last known fix. The getters all read that one field, and
 * stopUsingGPS ends the updates but keeps the last value.
 */
package com.telradex.ballistics.ab;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * The phone's position through Android's LocationManager: the GPS fix, else the network one.
 * Latitude, longitude and altitude (metres) read 0 while there is no fix.
 */
public class GPSTracker implements LocationListener {
    private final LocationManager locationManager;
    private boolean canGetLocation = false;
    private Location location;

    @SuppressLint("MissingPermission")
    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without the service or the fine location permission it stops here: canGetLocation stays
        // false and every getter returns 0.
        if (locationManager == null || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                canGetLocation = true;
                // Updates arrive at most every 60 s or 10 m, on the main looper; canGetLocation
                // turns true before any fix exists.
                locationManager.requestLocationUpdates(provider, 60000, 10, this, Looper.getMainLooper());
                // GPS is asked first, so its last known fix wins and the network one fills in only
                // when GPS has none.
                if (location == null) {
                    location = locationManager.getLastKnownLocation(provider);
                }
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    public double getAltitude() {
        return location != null ? location.getAltitude() : 0;
    }

    public void stopUsingGPS() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }
}

/*
 * Reports a latitude and longitude by choosing, on every read, the newest of several sources. The
 * constructor asks each enabled provider for one fresh fix, and onLocationChanged stores it later
 * on the main looper. getLatitude and getLongitude each call getLocation, which compares that
 * stored fix with every enabled provider's last known location by fix time. freshLocation is
 * shared between the callback and the readers, so both are synchronized.
 */
package pdam.eoffice.sim.eofficebaru.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

/**
 * Gives the device's last known position (0 when none is known or location is not permitted).
 * It may be built on any thread: the one fresh fix it asks for is delivered on the main looper.
 */
public class PDAMGPSTracker implements LocationListener {
    /**
     * Order matters only on a tie: a later provider replaces the current choice only when its fix
     * time is strictly newer.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;
    private final LocationManager locationManager;
    private Location freshLocation;

    public PDAMGPSTracker(Context context) {
        // Only the application context is kept, so a registered listener never holds an activity
        // alive.
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // Without the service or a location permission nothing is requested. The tracker stays
        // usable and its getters then give 0.
        if (locationManager == null || !permitted()) return;
        for (String provider : PROVIDERS) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
                }
            } catch (RuntimeException e) {
                // The provider does not exist on this device.
            }
        }
    }

    public double getLatitude() {
        Location location = getLocation();
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        Location location = getLocation();
        return location != null ? location.getLongitude() : 0;
    }

    private boolean permitted() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** The newest of the fresh fix and each enabled provider's last known location. */
    private synchronized Location getLocation() {
        Location best = freshLocation;
        // A fresh fix that already arrived is still returned after permission is withdrawn; only
        // the providers' caches are skipped.
        if (locationManager == null || !permitted()) return best;
        for (String provider : PROVIDERS) {
            try {
                if (!locationManager.isProviderEnabled(provider)) continue;
                Location location = locationManager.getLastKnownLocation(provider);
                // Example: a fix with time 5000 beats one with time 1000, even when the older fix
                // is more accurate.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (RuntimeException e) {
                // The provider does not exist on this device.
            }
        }
        return best;
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        // Only the latest callback is kept. If both providers answer, the later arrival replaces
        // the earlier one even when its fix time is older, and getLocation still compares it with
        // the caches.
        freshLocation = location;
    }

    /**
     * Status and provider changes need no handling here, because getLocation checks
     * isProviderEnabled on every read.
     */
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

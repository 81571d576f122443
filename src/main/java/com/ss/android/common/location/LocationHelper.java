/*
 * Keeps one cached Location in a singleton bound to the application context. tryRefreshLocation
 * reads only the providers' last known fixes and makes no active request. getLocation returns
 * whatever was cached. Both methods synchronize on the instance, so a reader never overlaps a
 * refresh.
 */
package com.ss.android.common.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.ss.android.common.util.Logger;

/**
 * The device's last known location, refreshed from the network or GPS provider at most every ten
 * minutes, and only with a location permission granted.
 */
public class LocationHelper {

    private static final long MIN_INTERVAL_MS = 10 * 60 * 1000L;
    private static LocationHelper sInstance;

    private final Context context;
    private long lastRefreshTime;
    private Location location;

    private LocationHelper(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public static synchronized LocationHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocationHelper(context);
        }
        return sInstance;
    }

    /** The last location found, or null. */
    public synchronized Location getLocation() {
        return location;
    }

    public synchronized void tryRefreshLocation() {
        long now = System.currentTimeMillis();
        // Ten-minute throttle: after a refresh at t=0, a call at t=300000 ms returns at once and
        // one at t=600000 ms proceeds.
        if (now - lastRefreshTime < MIN_INTERVAL_MS) {
            return;
        }
        boolean fine = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Fine permission implies coarse, so coarse here means any location permission is granted.
        boolean coarse = fine || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!coarse) {
            return;
        }
        // The time is recorded only after a permission check passes, so a denied call can be
        // retried as soon as access is granted. It is recorded before querying, so a failed or
        // empty lookup still waits out the interval.
        lastRefreshTime = now;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return;
            }
            Location found = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // The network provider is asked first; GPS is tried only with fine permission, which
            // that provider requires.
            if (found == null && fine) {
                found = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            // An empty lookup keeps the previous location rather than clearing it.
            if (found != null) {
                location = found;
                Logger.d("LocationHelper", "location " + found.getLatitude() + "," + found.getLongitude());
            }
        } catch (SecurityException e) {
            Logger.w("LocationHelper", "refresh refused: " + e);
        }
    }
}

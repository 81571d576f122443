package com.ss.android.essay.base.nearby;

import android.location.Location;

import com.ss.android.common.location.LocationHelper;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.UrlBuilder;

/** The device's last known location as request parameters, for lists that show what is nearby. */
public class NearbyParams {

    /** Adds latitude and longitude when a location is known; nothing otherwise. */
    public void applyTo(UrlBuilder builder) {
        if (NetworkUtils.getAppContext() == null) {
            return;
        }
        Location location = LocationHelper.getInstance(NetworkUtils.getAppContext()).getLocation();
        if (location != null) {
            builder.addDoubleParam("latitude", location.getLatitude());
            builder.addDoubleParam("longitude", location.getLongitude());
        }
    }
}

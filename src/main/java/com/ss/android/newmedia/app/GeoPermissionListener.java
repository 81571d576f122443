/*
 * Turns the answer from the location-permission dialog into a geolocation grant or denial for one
 * origin. It then has the bridge drop the dialog.
 */
package com.ss.android.newmedia.app;

import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

/** The buttons of the location dialog: passes the user's answer for the origin on to the web view. */
class GeoPermissionListener implements DialogInterface.OnClickListener {
    private final JsBridge bridge;
    private final GeolocationPermissions.Callback callback;
    private final String origin;

    GeoPermissionListener(JsBridge bridge, GeolocationPermissions.Callback callback, String origin) {
        this.bridge = bridge;
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button grants access; any other button denies it. The false last
        // argument means the answer is not retained, so the origin is asked again next time.
        callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
        bridge.dismissGeoDialog();
    }
}

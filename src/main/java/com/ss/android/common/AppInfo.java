/*
 * Describes the hosting app to its libraries. AppLog reads the app id, channel and version code
 * from here to build its request headers.
 */
package com.ss.android.common;

import android.content.Context;

/** What the app tells its libraries about itself; implemented by the Application. */
public interface AppInfo {

    Context getContext();

    String getAppName();

    /** The app id the log server knows the app by. */
    int getAppId();

    String getChannel();

    String getVersion();

    int getVersionCode();
}

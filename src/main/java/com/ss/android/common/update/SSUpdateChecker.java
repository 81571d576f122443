package com.ss.android.common.update;

/** Updates from the app's own server, through {@link UpdateManager}. */
public class SSUpdateChecker implements UpdateChecker {
}

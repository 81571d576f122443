/*
 * Returns a three-element array in a fixed order: the engine version from TTPlayer, the Android
 * release string and the device model.
 */
package com.ss.ttm.utils;

import android.os.Build;

import com.ss.ttm.player.TTPlayer;

/** The versions of the player's error reports: the player engine, the system, the device model. */
public class VersionInfo {
    public static String[] getVersion() {
        return new String[]{TTPlayer.getVersion(), Build.VERSION.RELEASE, Build.MODEL};
    }
}

// Stand-in for part of the KSY player SDK (not served by any registry): only the members KSYMediaPlayer uses.
package com.ksyun.media.player;

/** Loads the player's native library by name (the default is System.loadLibrary). */
public interface KSYLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}

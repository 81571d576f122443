// Stand-in for the app's FFmpeg manager, which downloads and version-checks the native ffmpeg and
// media-maker libraries (native code that can't be had here): no library is installed, so there is
// no version to check.
package com.ss.android.essay.lib.ffmpeg;

import android.content.Context;

public class FFmpegManager {
    private static FFmpegManager instance;

    private FFmpegManager() {
    }

    public static synchronized FFmpegManager getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpegManager();
        }
        return instance;
    }

    /** Would compare the installed libraries' version with the server's; none is installed. */
    public void tryCheckFFmepgVersion() {
    }
}

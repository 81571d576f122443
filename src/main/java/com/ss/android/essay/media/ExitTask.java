/*
 * A Runnable that deletes the .yuv, .pcm and .tmp files in MediaUtil's most recently resolved temp
 * directory.
 */
package com.ss.android.essay.media;

import com.ss.android.essay.media.utils.MediaUtil;

/** Run after the maker closes: deletes the raw temporary streams it left in its temp directory. */
public class ExitTask implements Runnable {
    @Override
    public void run() {
        MediaUtil.deleteRawTempFiles();
    }
}

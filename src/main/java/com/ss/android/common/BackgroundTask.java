package com.ss.android.common;

import com.ss.android.common.util.BaseThread;

/** A job run once on a worker thread of its own: run() does the work, start() starts it. */
public class BackgroundTask extends BaseThread {
}

/*
 * Calls PushManager.handleAppStart with the app data's context on an AsyncTask worker, so the push
 * service is not called on the main thread; as with any AsyncTask, an instance can be run only
 * once.
 */
package com.ss.android.newmedia;

import android.os.AsyncTask;

import com.ss.android.newmedia.message.PushManager;

/** Once the device is registered, tells the push service off the main thread that the app has started. */
class PushStartTask extends AsyncTask<Void, Void, Void> {
    private final BaseAppData appData;

    PushStartTask(BaseAppData appData) {
        this.appData = appData;
    }

    @Override
    protected Void doInBackground(Void... params) {
        PushManager.getInstance().handleAppStart(appData.context, 1);
        return null;
    }
}

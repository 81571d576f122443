/*
 * Passes the app data, context and download manager unchanged to JsBridge and adds no behavior of
 * its own.
 */
package com.ss.android.essay.base.web;

import android.content.Context;

import com.ss.android.download.DownloadManager;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.newmedia.app.JsBridge;

/** The JavaScript bridge of the app's web pages (AppData.createJsBridge). */
public class EssayJsBridge extends JsBridge {
    public EssayJsBridge(AppData appData, Context context, DownloadManager.IDownloadManager downloadManager) {
        super(appData, context, downloadManager);
    }
}

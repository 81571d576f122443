/*
 * Downloads a white list from a caller-given URL on its own thread. It checks only that the text
 * parses as a JSON array before passing the raw text to the handler. Any other outcome, including
 * an empty reply, ends as 107.
 */
package com.ss.android.newmedia.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;

import org.json.JSONArray;

/**
 * Downloads the download white list (a JSON array of hosts) from the url the settings name, off the main
 * thread. The handler gets 106 with the list's text, or 107 when the download failed or is not a list.
 */
public class WhiteListLoader implements Runnable {
    private static final int MSG_WHITE_LIST_OK = 106;
    private static final int MSG_WHITE_LIST_ERROR = 107;

    private final Handler handler;
    private final String url;

    public WhiteListLoader(Context context, Handler handler, String url) {
        this.handler = handler;
        this.url = url;
    }

    public void launch() {
        new Thread(this, "WhiteListLoader").start();
    }

    @Override
    public void run() {
        String list = null;
        try {
            String response = NetworkUtils.executeGet(204800, url);
            if (!StringUtils.isEmpty(response)) {
                // The array is built only to validate the reply; text that is not a JSON array
                // throws, so list stays null.
                new JSONArray(response);
                // The raw text is passed on, not the parsed array.
                list = response;
            }
        } catch (Throwable t) {
            Logger.w("WhiteListLoader", "load white list exception: " + t);
        }
        if (list != null) {
            // The message's obj carries the list string.
            Message msg = handler.obtainMessage(MSG_WHITE_LIST_OK, list);
            handler.sendMessage(msg);
        } else {
            handler.sendEmptyMessage(MSG_WHITE_LIST_ERROR);
        }
    }
}

/*
 * Keeps one process-wide sender whose host and on/off switch may be changed from any thread. send
 * checks both, then posts the event's JSON as a form field on a single background thread, so posts
 * go out one at a time in the order send was called.
 */
package com.ss.android.common.util;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Debug aid: while enabled, every logged event is also posted at once to a test host
 * (POST http://&lt;host&gt;/ with the form field "event" holding the event JSON).
 */
public class EventSender {

    private static final EventSender sInstance = new EventSender();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile String host;
    private volatile boolean enabled;

    public static EventSender getInstance() {
        return sInstance;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Posts the event in the background when enabled and a host is set; failures are logged. */
    public void send(final JSONObject event) {
        // Reading host once means the check and the post use the same value even if setHost runs
        // in between.
        final String target = host;
        if (!enabled || StringUtils.isEmpty(target) || event == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<BasicNameValuePair> params = new ArrayList<>();
                    // The JSON text is built on the worker thread, so changes the caller makes to
                    // event after send may still appear in the post.
                    params.add(new BasicNameValuePair("event", event.toString()));
                    // A reply longer than 1024 bytes makes executePost throw, which ends up in the
                    // warning below; the reply text itself is ignored.
                    NetworkUtils.executePost(1024, "http://" + target + "/", params);
                } catch (Throwable t) {
                    Logger.w("EventSender", "send failed: " + t);
                }
            }
        });
    }
}

/*
 * Wraps NetworkUtils with the live API's envelope. get and post build the URL from API_HOST plus a
 * path, and data unwraps the reply or throws. call runs a request on a new thread and delivers its
 * result or its exception as msg.obj, so the receiver has to check whether obj is an Exception.
 */
package com.ss.android.ugc.live.core.app.api;

import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.ugc.live.core.app.api.exceptions.server.ApiServerException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The live API: GET and POST to its paths, answers {"status_code": 0, "data": ...}; any other code is an
 * {@link ApiServerException}. {@link #call} runs a request on a thread of its own and hands the result
 * (or the exception) to a handler under a given what.
 */
public class LiveApi {
    public static final String API_HOST = "http://i.service.example/live/";
    /**
     * Response size limit passed to NetworkUtils: 1,048,576.
     */
    private static final int MAX_LENGTH = 1024 * 1024;

    public static Object get(String path) throws Exception {
        return data(NetworkUtils.executeGet(MAX_LENGTH, API_HOST + path));
    }

    /** @param params name, value, name, value... */
    public static Object post(String path, Object... params) throws Exception {
        List<BasicNameValuePair> pairs = new ArrayList<>();
        // Reads the arguments two at a time, so a trailing name without a value is dropped. For
        // example, ("a", 1, "b") posts only a=1. String.valueOf turns a null into "null".
        for (int i = 0; i + 1 < params.length; i += 2) {
            pairs.add(new BasicNameValuePair(String.valueOf(params[i]), String.valueOf(params[i + 1])));
        }
        return data(NetworkUtils.executePost(MAX_LENGTH, API_HOST + path, pairs));
    }

    private static Object data(String body) throws Exception {
        if (body == null) {
            // A null body becomes an IOException rather than a JSON parsing error.
            throw new java.io.IOException("no answer");
        }
        JSONObject json = new JSONObject(body);
        // A missing status_code reads as -1 and so counts as an error.
        int code = json.optInt("status_code", -1);
        if (code != 0) {
            JSONObject data = json.optJSONObject("data");
            // message and prompt are read from data. Without a data object both are empty strings.
            throw new ApiServerException(code, data == null ? "" : data.optString("message"),
                    data == null ? "" : data.optString("prompt"));
        }
        // May be a JSONObject, a JSONArray, a wrapped primitive, or null when data is absent.
        // Callers cast it as they expect.
        return json.opt("data");
    }

    /** Runs the request off the main thread; the handler gets what with the result or the exception. */
    public static void call(final Handler handler, final int what, final Callable<?> request) {
        new Thread("LiveApi") {
            @Override
            public void run() {
                Object result;
                try {
                    result = request.call();
                } catch (Exception e) {
                    // An Exception is delivered in obj in place of the result. Throwables that are
                    // not Exceptions are not caught here.
                    result = e;
                }
                // With a null handler the request still runs, but its result is dropped.
                if (handler != null) {
                    Message msg = handler.obtainMessage(what, result);
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }
}

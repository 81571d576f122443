/*
 * Shows one toast for a failed live request. An ApiServerException with a non-empty prompt shows
 * that prompt; any other exception, or an empty prompt, shows the given string resource.
 */
package com.ss.android.ugc.live.core.app.api.exceptions;

import android.content.Context;

import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.ugc.live.core.app.api.exceptions.server.ApiServerException;
import com.ss.android.ugc.live.core.ui.R;

/** Tells the user about a failed live request: the server's prompt, else the given text. */
public class ApiExceptionHandler {

    /**
     * Falls back to R.string.live_request_failed when no resource is given.
     */
    public static void handle(Context context, Exception e) {
        handle(context, e, R.string.live_request_failed);
    }

    public static void handle(Context context, Exception e, int resId) {
        if (e instanceof ApiServerException && !StringUtils.isEmpty(((ApiServerException) e).getPrompt())) {
            ToastUtils.displayToast(context, ((ApiServerException) e).getPrompt());
        } else {
            ToastUtils.displayToast(context, resId);
        }
    }
}

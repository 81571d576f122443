/*
 * report posts the user id to user/report/ through LiveApi.call. The outcome reaches handleMessage
 * on the main looper, where an Exception means failure and anything else counts as success; the
 * reply body is ignored.
 */
package com.ss.android.ugc.live.core.report.presenter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ss.android.ugc.live.core.app.api.LiveApi;

import java.util.concurrent.Callable;

/** Reports a user to the live API. */
public class ReportPresenter implements Handler.Callback {
    private final ReportView view;
    private final Handler handler = new Handler(Looper.getMainLooper(), this);

    public ReportPresenter(ReportView view) {
        this.view = view;
    }

    public void report(final long userId) {
        LiveApi.call(handler, 0, new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return LiveApi.post("user/report/", "user_id", userId);
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.obj instanceof Exception) {
            view.onReportError((Exception) msg.obj);
        } else {
            // Any obj that is not an exception lands here, null included.
            view.onReportSucceeded();
        }
        return true;
    }
}

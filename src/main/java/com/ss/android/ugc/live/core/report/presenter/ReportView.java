/*
 * Two callbacks that ReportPresenter calls on the main thread: success, or the failure.
 */
package com.ss.android.ugc.live.core.report.presenter;

/** Hears how a report went. */
public interface ReportView {
    void onReportSucceeded();

    void onReportError(Exception e);
}

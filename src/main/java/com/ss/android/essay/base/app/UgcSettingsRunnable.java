/*
 * Carries a fetched preset text and placeholder into AppData.setUgcSettings when it runs; because
 * it holds the values itself, the fetching thread can finish before the runnable runs.
 */
package com.ss.android.essay.base.app;

/** Applies fetched publish hints on AppData's handler thread. */
class UgcSettingsRunnable implements Runnable {
    private final AppData appData;
    private final String presetText;
    private final String placeholder;

    UgcSettingsRunnable(AppData appData, String presetText, String placeholder) {
        this.appData = appData;
        this.presetText = presetText;
        this.placeholder = placeholder;
    }

    @Override
    public void run() {
        appData.setUgcSettings(presetText, placeholder);
    }
}

/*
 * Callback of BanPresenter, called once per reply on the main thread.
 */
package com.ss.android.ugc.live.core.ban;

/** Hears how silencing or unsilencing a user went. */
public interface BanView {
    void onBanResult(boolean isSilence, boolean isSuccess);
}

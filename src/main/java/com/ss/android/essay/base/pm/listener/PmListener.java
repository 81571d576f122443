package com.ss.android.essay.base.pm.listener;

import android.os.Message;

/**
 * Hears from the private-message manager: message 1065 with arg1 the number of unread private
 * messages, after each check.
 */
public interface PmListener {
    void handleMsg(Message msg);
}

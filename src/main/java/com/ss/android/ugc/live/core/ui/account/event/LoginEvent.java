package com.ss.android.ugc.live.core.ui.account.event;

/** Posted on the EventBus when the user has logged in (see UserManager). */
public class LoginEvent {
}

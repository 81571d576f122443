package com.ss.android.sdk.activity;

/**
 * Sign-in through a platform's own app. The platform apps are not part of this build, so it signs in
 * the way AuthorizeActivity does.
 */
public class AuthActivity extends AuthorizeActivity {
}

package com.ss.android.sdk.activity;

import android.support.v4.app.Fragment;

/**
 * The page BaseAppData gives for a tab the app fills with nothing of its own.
 */
public class DefaultFragment extends Fragment {
}

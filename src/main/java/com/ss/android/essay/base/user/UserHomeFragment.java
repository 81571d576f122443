package com.ss.android.essay.base.user;

import android.support.v4.app.Fragment;

/** The user's own home page. */
public class UserHomeFragment extends Fragment {
}

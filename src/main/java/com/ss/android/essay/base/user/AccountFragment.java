package com.ss.android.essay.base.user;

import android.support.v4.app.Fragment;

/** The account tab ("mine"). */
public class AccountFragment extends Fragment {
}

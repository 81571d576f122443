package com.ss.android.essay.base.settings.recommend;

import android.support.v4.app.FragmentActivity;

/** The screen of apps the app recommends (opened for an "own_applist" ad area). */
public class RecommendActivity extends FragmentActivity {
}

package com.ss.android.essay.base.app;

/** Fixed values of the app. */
public class AppConstants {
    /** The page of recommended apps, opened when a "wap_app" ad area has no URL of its own. */
    public static final String RECOMMEND_URL = "http://i.service.example/2/essay/recommend_apps/";
}

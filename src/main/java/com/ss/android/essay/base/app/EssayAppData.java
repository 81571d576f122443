package com.ss.android.essay.base.app;

import com.ss.android.common.AppInfo;

/** The app's concrete app data: the one AppData instance, created by the Application. */
public class EssayAppData extends AppData {
    static final String WX_APP_ID = "wx_essay_example";

    private EssayAppData(AppInfo appInfo) {
        super(appInfo, appInfo.getAppName(), WX_APP_ID);
    }

    public static EssayAppData init(AppInfo appInfo) {
        EssayAppData appData = new EssayAppData(appInfo);
        setAppData(appData);
        return appData;
    }

    public static EssayAppData inst() {
        return (EssayAppData) getInstance();
    }
}

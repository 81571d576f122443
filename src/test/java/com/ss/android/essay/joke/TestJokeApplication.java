package com.ss.android.essay.joke;

import com.facebook.soloader.SoLoader;
import com.ss.android.common.http.impl.ApacheHttpImpl;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.sdk.app.SessionManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric uses this ("Test" + the manifest's application class, same package) instead of the
 * manifest's class. SoLoader.init (called by Fresco) fails under Robolectric, so it runs in test mode;
 * the app's singletons outlive one test in the shared class loader, so each start clears them first.
 */
public class TestJokeApplication extends JokeApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        ReflectionHelpers.setStaticField(BaseAppData.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SessionManager.class, "instance", null);
        // the shared HTTP client holds the previous test's cookie store
        ReflectionHelpers.setStaticField(ApacheHttpImpl.class, "sharedClient", null);
        super.onCreate();
    }
}

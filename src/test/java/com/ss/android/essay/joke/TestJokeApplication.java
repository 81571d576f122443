package com.ss.android.essay.joke;

import android.webkit.RoboCookieManager;

import com.facebook.soloader.SoLoader;
import com.ss.android.common.http.impl.ApacheHttpImpl;
import com.ss.android.essay.base.channel.ChannelRepository;
import com.ss.android.essay.base.channel.ChannelSyncManager;
import com.ss.android.essay.base.db.EssayDatabase;
import com.ss.android.essay.base.followfans.data.FollowFansManager;
import com.ss.android.essay.base.pm.chat.ChatManager;
import com.ss.android.essay.base.pm.manager.MessageManager;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.data.BannerSettings;
import com.ss.android.sdk.app.SessionManager;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric uses this ("Test" + the manifest's application class, same package) instead of the
 * manifest's class. SoLoader.init (called by Fresco) fails under Robolectric, so it runs in test mode;
 * the app's singletons outlive one test in the shared class loader, so each start clears them first.
 * Robolectric's cookie store keeps each cookie on the host that set it and ignores its Domain
 * attribute; the WebView store the app runs with sends a "Domain=.service.example" cookie (the login
 * reply's session) to every host under it, so the tests use a store that does the same.
 */
public class TestJokeApplication extends JokeApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        ReflectionHelpers.setStaticField(BaseAppData.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SessionManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EssayDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(ChannelRepository.class, "instance", null);
        ReflectionHelpers.setStaticField(ChannelSyncManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MessageManager.class, "instance", null);
        ReflectionHelpers.setField(ChatManager.getInstance(), "cursor", 0L);
        ReflectionHelpers.setStaticField(BannerSettings.class, "instance", null);
        // the shared HTTP client holds the previous test's cookie store
        ReflectionHelpers.setStaticField(ApacheHttpImpl.class, "sharedClient", null);
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new DomainCookieManager());
        super.onCreate();
        // a singleton: its counts are dropped once the session is set up
        FollowFansManager.getInstance().clear();
    }

    static class DomainCookieManager extends RoboCookieManager {
        private static final Pattern DOMAIN = Pattern.compile("(?i);\\s*domain=\\.?([^;\\s]+)");
        /** Domain -> cookie name -> "name=value". */
        private final Map<String, Map<String, String>> byDomain = new LinkedHashMap<>();

        @Override
        public synchronized void setCookie(String url, String value) {
            Matcher domain = DOMAIN.matcher(value);
            if (!domain.find()) {
                super.setCookie(url, value);
                return;
            }
            String pair = value.split(";", 2)[0].trim();
            byDomain.computeIfAbsent(domain.group(1).toLowerCase(Locale.US), d -> new LinkedHashMap<>())
                    .put(pair.split("=", 2)[0], pair);
        }

        @Override
        public synchronized String getCookie(String url) {
            String own = super.getCookie(url);
            StringBuilder cookies = new StringBuilder(own != null ? own : "");
            String host = URI.create(url).getHost();
            for (Map.Entry<String, Map<String, String>> entry : byDomain.entrySet()) {
                if (host != null && (host.equals(entry.getKey()) || host.endsWith("." + entry.getKey()))) {
                    for (String pair : entry.getValue().values()) {
                        cookies.append(cookies.length() > 0 ? "; " : "").append(pair);
                    }
                }
            }
            return cookies.length() > 0 ? cookies.toString() : null;
        }
    }
}

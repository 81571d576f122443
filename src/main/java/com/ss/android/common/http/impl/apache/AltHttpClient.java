/*
 * Builds Apache HTTP clients that register plain http on port 80 and https on 443. A thread-safe
 * connection manager backs each client, so one instance can serve concurrent requests. Cookies go
 * through CookieHttpClient using the WebView cookie manager obtained from NetworkUtils.
 */
package com.ss.android.common.http.impl.apache;

import android.content.Context;
import android.webkit.CookieManager;

import com.ss.android.common.util.NetworkUtils;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

import java.net.ProxySelector;

/**
 * The client used while a system HTTP proxy is configured: it routes each request as the JVM's
 * ProxySelector says (hosts in http.nonProxyHosts, e.g. 127.0.0.1, go direct) and keeps the
 * WebView cookies. A reused client is shared; a one-off client is shut down by its caller.
 */
public class AltHttpClient {

    private static DefaultHttpClient sShared;

    public static synchronized DefaultHttpClient create(Context context, HttpParams params, boolean reuse) {
        // With reuse, the first client built is cached in sShared and returned to every later
        // reuse call, whatever params those calls pass. Calls without reuse always build a fresh
        // client and leave sShared untouched.
        if (reuse && sShared != null) {
            return sShared;
        }
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        CookieManager cm = NetworkUtils.getCookieManager();
        DefaultHttpClient client = new CookieHttpClient(new ThreadSafeClientConnManager(params, registry), params, cm);
        client.setRoutePlanner(new ProxySelectorRoutePlanner(registry, ProxySelector.getDefault()));
        if (reuse) {
            sShared = client;
        }
        return client;
    }
}

/*
 * Extends DefaultHttpClient with interceptors bridging to a WebView CookieManager. Before sending,
 * a request interceptor looks up cookies for the request's URL and adds them as one Cookie header.
 * After receiving, a response interceptor stores every Set-Cookie value under that same URL. Both
 * sides build the URL with cookieUrl, so lookups and stores match.
 */
package com.ss.android.common.http.impl.apache;

import android.webkit.CookieManager;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * A client that shares its cookies with the WebView cookie store, so requests carry the login
 * session the pages and the app set, and Set-Cookie answers land there. Cookies are keyed by the
 * request's Host header (the placeholder name when the URL was mapped to the API stand-in).
 */
public class CookieHttpClient extends DefaultHttpClient {

    public CookieHttpClient(ClientConnectionManager manager, HttpParams params, CookieManager cookieManager) {
        super(manager, params);
        install(cookieManager);
    }

    public CookieHttpClient(HttpParams params, CookieManager cookieManager) {
        super(params);
        install(cookieManager);
    }

    private void install(final CookieManager cookieManager) {
        // the WebView store is the only cookie store, so the client's own one stays unused
        HttpClientParams.setCookiePolicy(getParams(), CookiePolicy.IGNORE_COOKIES);
        // Added before the null check so a client built without a cookie manager still records the
        // remote address.
        addResponseInterceptor(new RemoteAddrInterceptor());
        // With a null manager the client sends and keeps no cookies at all, since the built-in
        // cookie handling is switched off above.
        if (cookieManager == null) {
            return;
        }
        addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest request, HttpContext context) {
                String cookies = cookieManager.getCookie(cookieUrl(request, context));
                if (cookies != null && cookies.length() > 0) {
                    request.addHeader("Cookie", cookies);
                }
            }
        });
        addResponseInterceptor(new HttpResponseInterceptor() {
            @Override
            public void process(HttpResponse response, HttpContext context) {
                Header[] headers = response.getHeaders("Set-Cookie");
                // The response interceptor only receives the response, so the executed request is
                // taken from the context; without it no URL can be built and the Set-Cookie values
                // are dropped.
                Object request = context.getAttribute(ExecutionContext.HTTP_REQUEST);
                if (headers == null || headers.length == 0 || !(request instanceof HttpRequest)) {
                    return;
                }
                String url = cookieUrl((HttpRequest) request, context);
                for (Header header : headers) {
                    cookieManager.setCookie(url, header.getValue());
                }
            }
        });
    }

    static String cookieUrl(HttpRequest request, HttpContext context) {
        HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        String scheme = target != null ? target.getSchemeName() : "http";
        Header hostHeader = request.getFirstHeader("Host");
        String host = hostHeader != null ? hostHeader.getValue() : (target != null ? target.toHostString() : "");
        String uri = request.getRequestLine().getUri();
        int schemeEnd = uri.indexOf("://");
        if (schemeEnd >= 0) {
            int slash = uri.indexOf('/', schemeEnd + 3);
            uri = slash >= 0 ? uri.substring(slash) : "/";
        }
        int query = uri.indexOf('?');
        if (query >= 0) {
            uri = uri.substring(0, query);
        }
        if (!uri.startsWith("/")) {
            uri = "/" + uri;
        }
        return scheme + "://" + host + uri;
    }
}

/*
 * A DefaultHttpClient with cookie handling switched off in its own params, so it neither sends
 * cookies nor keeps Set-Cookie answers. Its only interceptor leaves the answering IP in the
 * request context.
 */
package com.ss.android.common.http.impl.apache;

import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/** A client without cookies; it records each connection's remote address for the reports. */
public class PlainHttpClient extends DefaultHttpClient {

    public PlainHttpClient(HttpParams params) {
        super(params);
        HttpClientParams.setCookiePolicy(getParams(), CookiePolicy.IGNORE_COOKIES);
        addResponseInterceptor(new RemoteAddrInterceptor());
    }
}

/*
 * Implements HttpApi on top of the Apache HTTP client. GET, form, byte, multipart and file-upload
 * POSTs return the response body as a string, and two download methods stream a response into a
 * file through NetworkUtils.downloadFile. Every request passes its URL through
 * NetworkUtils.resolveUrl, adds a Host header from the resolved name, and afterwards reads the
 * remote address back out of the HttpContext for monitoring and logging. buildClient picks the
 * client for each call: an alternate client when enabled, a cookie-aware client (a shared pooled
 * one or a fresh one), or a plain client without cookies. The shared client lives in static fields
 * guarded by the NetworkUtils class lock, and an IdleConnectionMonitor thread prunes its pool for
 * about thirty seconds after each wake, while per-call clients are shut down in a finally block.
 */
package com.ss.android.common.http.impl;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;

import com.ss.android.common.http.Abortable;
import com.ss.android.common.http.HttpApi;
import com.ss.android.common.http.impl.apache.AltHttpClient;
import com.ss.android.common.http.impl.apache.CookieHttpClient;

import com.ss.android.common.http.impl.apache.PlainHttpClient;
import com.ss.android.common.http.multipart.MultiPart;
import com.ss.android.common.util.Holder;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.PauseChecker;
import com.ss.android.common.util.ProgressListener;
import com.ss.android.common.util.ProgressMultipartEntity;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.TaskIntentUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Holds no instance state; all helpers are static, and the only shared state is the static shared
 * client and its monitor.
 */
public class ApacheHttpImpl implements HttpApi {

    // Sets the maximum number of connections
    // allocated to a given RouteInfo.
    private static final ConnPerRoute maxPerRoute = new ConnPerRouteBean();
    // Shared client instance
    private static DefaultHttpClient sharedClient = null;
    /**
     * Reaper thread for the pool of sharedClient. It is replaced together with sharedClient and
     * woken on each reuse, both under the NetworkUtils class lock.
     */
    private static IdleConnectionMonitor monitor = null;

    /**
     * Builds the pooled, cookie-aware client that buildClient stores as sharedClient; it is only
     * called on the reuse path. http maps to port 80 with plain sockets and https to 443 with the
     * default SSLSocketFactory. The pool allows at most 20 connections in total, with the
     * per-route limit of maxPerRoute, and a caller waits up to 15 seconds (15 * 1000 ms) to lease
     * a connection before failing.
     */
    private static CookieHttpClient createApacheClient(HttpParams params, CookieManager cm, boolean trustAllSsl) {
        // Create SSL factory
        SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        registry.register(new Scheme("https", factory, 443));

        ConnManagerParams.setMaxConnectionsPerRoute(params, maxPerRoute);
        ConnManagerParams.setMaxTotalConnections(params, 20);
        ConnManagerParams.setTimeout(params, 15 * 1000);
        ThreadSafeClientConnManager manager;
        // With Logger.debug() on, LoggingConnManager wraps the connection operator so every opened
        // connection is logged; otherwise the plain thread-safe pooled manager is used.
        if (Logger.debug()) {
            manager = new LoggingConnManager(params, registry);
        } else {
            manager = new ThreadSafeClientConnManager(
                    params, registry);
        }
        CookieHttpClient client = new CookieHttpClient(manager, params, cm);
        // Honors server Keep-Alive timeout hints for pooled connections; without a hint,
        // keep-alive is unbounded and pruning is left to IdleConnectionMonitor.
        client.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy());
        return client;
    }

    /**
     * Post Http request
     *
     * @param httppost          http request
     * @param reuseHttpClient   whether reuse
     * @param trustAllSsl       whether this is the retry after an unverified peer
     * @param abortHolder abort holder
     * @return the response body, or <b>NULL</b> if the response has no entity
     */
    private static String doPost(int maxLength, String url, HttpPost httppost, boolean reuseHttpClient, boolean trustAllSsl,
                                 Abortable[] abortHolder) throws Exception {
        long startTime = System.currentTimeMillis();
        long elapsedTime = 0;

        // A global switch overrides the caller. When client reuse is disabled, a fresh client is
        // built and then shut down in the finally block.
        if (!NetworkUtils.isClientReuseEnabled()) {
            reuseHttpClient = false;
        }
        DefaultHttpClient httpClient = buildClient(reuseHttpClient, trustAllSsl);
        String ret = null;
        HttpResponse response = null;
        HttpContext localContext = new BasicHttpContext();
        String logId = null;
        // Filled from the context once the response arrives, and passed to monitoring and logging
        // on both the success and error paths. It stays unset when execute fails before
        // captureRemoteAddr runs.
        NetworkUtils.RemoteAddrRef remoteAddrRef = new NetworkUtils.RemoteAddrRef();

        try {
            // Publishing the request before execute lets another thread call abort() through the
            // holder while the request is in flight. Only slot 0 is written, and a null or empty
            // array skips this.
            if (abortHolder != null && abortHolder.length > 0) {
                abortHolder[0] = new AbortableRequest(httppost);
            }

            // Redirects are off for POST, so a 3xx response is not followed and falls into the
            // non-200 branch below as an HttpResponseException.
            HttpClientParams.setRedirecting(httppost.getParams(), false);
            // readEntity decompresses only when the entity reports gzip Content-Encoding, so a
            // server that ignores this header is still read correctly.
            httppost.addHeader("Accept-Encoding", "gzip");
            response = httpClient.execute(httppost, localContext);
            // The server's log id, when present, is carried into the success and error logs.
            if (response.getFirstHeader("X-TT-LOGID") != null) {
                logId = response.getFirstHeader("X-TT-LOGID").getValue();
            }
            // check if the request is aborted
            if (httppost.isAborted()) {
                // An abort that lands while execute is returning becomes InterruptedException,
                // which passes through the catch below and is logged as an error before it
                // propagates.
                throw new InterruptedException();
            }

            // pass the values of the configured response header to its listener
            if(NetworkUtils.getResponseHeaderListener() != null){
                // Only the header named by the listener is collected. All its occurrences go to
                // the listener as one list in response order, and the listener is not called when
                // the name is empty or the header is absent.
                String headerName = NetworkUtils.getResponseHeaderListener().getHeaderName();
                if(!StringUtils.isEmpty(headerName)){
                    Header[] responseHeaders = response.getHeaders(headerName);
                    if(responseHeaders != null && responseHeaders.length > 0){
                        List<String> values = new ArrayList<String>();
                        for(Header header : responseHeaders)
                            values.add(header.getValue());

                        NetworkUtils.getResponseHeaderListener().onHeaderValues(values);
                    }
                }
            }

            int statusCode = response.getStatusLine().getStatusCode();
            // Captured before the status check so that error responses are also logged with the
            // remote address.
            captureRemoteAddr(localContext, remoteAddrRef);

            // Any status other than exactly 200 counts as failure, including 201, 204 and 3xx. For
            // example, 204 No Content throws HttpResponseException(204, reason).
            if (statusCode != HttpStatus.SC_OK) {
                String message = response.getStatusLine().getReasonPhrase();
                Logger.d("SsApacheHttpClient", "post error: " + statusCode + " " + url);

                // Closing the error body's stream releases the connection back to its manager
                // before the exception is thrown.
                HttpEntity entity = response.getEntity();
                if (null != entity) {
                    NetworkUtils.closeQuietly(response.getEntity().getContent());
                }

                // throw on error response
                throw new HttpResponseException(statusCode, message);
            }

            HttpEntity entity = response.getEntity();
            // A 200 with no entity returns null at once. The finally block still runs, but neither
            // monitorSuccess nor logSuccess is called for this case.
            if (entity == null) {
                return null;
            }
            // readEntity handles gzip and maxLength, and may itself return null for a declared
            // length too large to buffer.
            ret = readEntity(maxLength, entity);

            elapsedTime = System.currentTimeMillis() - startTime;

            NetworkUtils.monitorSuccess(url, elapsedTime, remoteAddrRef);

            NetworkUtils.logSuccess(elapsedTime,
                    startTime, url, logId, remoteAddrRef);

        } catch (Exception e) {
            // Every failure, including HttpResponseException, InterruptedException and SSL errors,
            // is reported with its elapsed time and rethrown unchanged, so postWithRetry still
            // sees SSLPeerUnverifiedException.
            elapsedTime = System.currentTimeMillis() - startTime;
            NetworkUtils.monitorError(url, e, elapsedTime, remoteAddrRef);
            NetworkUtils.logError(elapsedTime,
                    startTime, url, logId, remoteAddrRef, e);
            throw e;
        } finally {
            // Only a per-call client is shut down; the shared pooled client keeps its connections
            // for later requests. Shutdown errors are ignored so they cannot replace the result or
            // the original exception.
            if (reuseHttpClient == false) {
                try {
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    /**
     * Runs doPost once and, only on SSLPeerUnverifiedException, runs it a second time with
     * trustAllSsl set; for a reused client this makes buildClient rebuild the shared client and
     * set the global flag. The same HttpPost is sent both times, and abortHolder[0] is overwritten
     * with a new wrapper for the second attempt. Any other exception, or a failure of the second
     * attempt, propagates to the caller; doPost has already logged the first failure.
     */
    private static String postWithRetry(int maxLength, String url, HttpPost httppost, boolean reuseHttpClient,
                                        Abortable[] abortHolder) throws Exception {
        String ret;
        try {
            ret = doPost(maxLength, url, httppost, reuseHttpClient, false, abortHolder);
        } catch (SSLPeerUnverifiedException e) {
            // Retry once with a freshly built client
            ret = doPost(maxLength, url, httppost, reuseHttpClient, true, abortHolder);
        }
        return ret;
    }

    /**
     * Used by both multipart uploads. It never reuses the shared client, so each upload gets its
     * own client that is shut down afterwards, but the single SSL retry still applies.
     */
    private static String post(int maxLength, String url, HttpPost httppost, Abortable[] abortHolder) throws Exception {
        return postWithRetry(maxLength, url, httppost, false, abortHolder);
    }

    /**
     * Adapter that lets callers abort an Apache request through the Abortable interface. doPost
     * hands one out through abortHolder, and the download methods pass one to
     * NetworkUtils.downloadFile.
     */
    public static class AbortableRequest implements Abortable {
        HttpRequestBase request;

        public AbortableRequest(HttpRequestBase httpRequestBase) {
            this.request = httpRequestBase;
        }

        @Override
        public void abort() {
            // A null request makes abort a no-op.
            if (request != null) {
                request.abort();
            }
        }
    }

    /**
     * Turns a response entity into a string through NetworkUtils.readResponseBody. That call
     * receives the gzip flag, whether the content type counts as text, maxLength, the stream and
     * the charset.
     */
    private static String readEntity(int maxLength, HttpEntity entity) throws Exception {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        InputStream instream = entity.getContent();
        // gzip is detected only from the entity's Content-Encoding header, compared
        // case-insensitively; any other encoding is read as is.
        boolean isZipped = false;
        Header encoding = entity.getContentEncoding();
        if (encoding != null
                && "gzip".equalsIgnoreCase(encoding.getValue())) {
            isZipped = true;
        } else {
            if (Logger.debug()) {
                Logger.v("SsApacheHttpClient",
                        "get non-gzip response");
            }
        }
        // A missing Content-Type becomes the empty string before it is passed to
        // isTextContentType.
        String contentType = "";
        Header contentTypeHeader = entity.getContentType();
        if (contentTypeHeader != null) {
            contentType = contentTypeHeader.getValue();
        }

        boolean isTextContentType = NetworkUtils.isTextContentType(contentType);
        String ret;
        try {
            // An unknown length is reported as -1 and passes this check. Only a declared length
            // above 2147483647 bytes returns null, and the finally block still closes the stream.
            if (entity.getContentLength() > Integer.MAX_VALUE) {
                Logger.w("SsApacheHttpClient",
                        "HTTP entity too large to be buffered in memory");
                return null;
            }
            // The charset comes from the Content-Type parameter. Without one, for example with a
            // bare "application/json", UTF-8 is used.
            String charset = EntityUtils.getContentCharSet(entity);
            if (charset == null) {
                charset = "UTF-8";
            }
            ret = NetworkUtils.readResponseBody(isZipped, isTextContentType, maxLength,
                    instream, charset);
        } finally {
            // Always close the content stream
            NetworkUtils.closeQuietly(instream);
        }
        return ret;
    }

    /**
     * Returns null for a URL that StringUtils.isEmpty rejects; each POST method turns that into a
     * null result without sending anything.
     */
    private HttpPost createPost(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        // resolveUrl may write a host name into slot 0. When that name is non-empty,
        // applyHostHeader sends it as the Host header.
        String[] remoteAddr = new String[1];
        HttpPost httppost = new HttpPost(NetworkUtils.resolveUrl(url, remoteAddr));
        applyHostHeader(httppost, remoteAddr);
        return httppost;
    }

    /**
     * All POST paths go through this overload, so they always request cookie syncing.
     */
    private static DefaultHttpClient buildClient(boolean reuseHttpClient, boolean trustAllSsl) {
        return buildClient(reuseHttpClient, true, trustAllSsl);
    }

    /**
     * Chooses and configures the client for one request. Each call builds new params with
     * 15-second socket read and connect timeouts and an 8 KiB socket buffer, then lets
     * NetworkUtils add its defaults. When the shared client already exists, these params are
     * discarded and the shared client keeps the params it was created with.
     */
    private static DefaultHttpClient buildClient(boolean reuseHttpClient,
                                                 boolean syncCookies, boolean trustAllSsl) {
        DefaultHttpClient httpClient;
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, 15 * 1000);
        HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        NetworkUtils.applyDefaultParams(params);
        Context appCtx = NetworkUtils.getAppContext();


        // The alternate client, when enabled and successfully created, takes precedence over every
        // other choice. The syncCookies and trustAllSsl flags are not passed to it.
        if (TaskIntentUtils.isAltClientEnabled(appCtx)) {
            httpClient = AltHttpClient.create(appCtx, params, reuseHttpClient);
            if (httpClient != null) {
                return httpClient;
            }
        }

        // The cookie path needs the caller's syncCookies flag and a non-null app context for which
        // isOkHttpAvailable is true. Otherwise the cookie-less PlainHttpClient is used.
        boolean okhttpAvailable = appCtx != null && TaskIntentUtils.isOkHttpAvailable(appCtx);
        if (syncCookies && okhttpAvailable) {
            CookieManager cm = NetworkUtils.getCookieManager();

            if (reuseHttpClient) {
                // Synchronously block on subsequent runs
                synchronized (NetworkUtils.class) {
                    // The shared client is rebuilt when it does not exist yet, or when an SSL
                    // retry asks for trustAllSsl while the global flag is still off. Setting the
                    // flag first means later retries find it on and keep the rebuilt client
                    // instead of rebuilding it on every call.
                    if (sharedClient == null || (trustAllSsl && !NetworkUtils.isTrustAllSsl())) {
                        if (trustAllSsl) {
                            NetworkUtils.setTrustAllSsl(true);
                        }
                        sharedClient = createApacheClient(params, cm, trustAllSsl);
                        // Each new shared client gets its own monitor thread, which is started at
                        // once.
                        monitor = new IdleConnectionMonitor(sharedClient.getConnectionManager());
                        monitor.start();
                    } else {
                        // Reusing an existing client restarts the monitor's six-round countdown,
                        // so idle connections are pruned again for about the next 30 seconds.
                        monitor.wake();
                    }
                }
                // Read after the synchronized block; the caller keeps using this reference even if
                // another thread replaces sharedClient afterwards.
                httpClient = sharedClient;
            } else {
                // A fresh cookie-aware client per call; the caller's finally block shuts it down
                // because reuse is false.
                httpClient = new CookieHttpClient(params, cm);
            }
        } else {
            // Client without cookie support
            httpClient = new PlainHttpClient(params);
        }
        return httpClient;
    }

    /**
     * Adds the Host header with the host name returned by the url resolution
     */
    private static void applyHostHeader(HttpRequest request,
                                        String[] remoteAddr) {
        // Skipped when resolution produced no name, so the request keeps the client's default Host
        // taken from its URI.
        if (request != null && remoteAddr != null && remoteAddr.length > 0
                && !StringUtils.isEmpty(remoteAddr[0])) {
            request.addHeader("Host", remoteAddr[0]);
        }
    }

    /**
     * Copies the address stored in the context under the remote-address attribute into the
     * monitoring reference. A missing or non-String attribute leaves the reference untouched.
     */
    private static void captureRemoteAddr(HttpContext localContext, NetworkUtils.RemoteAddrRef remoteAddrRef) {
        if (localContext != null && remoteAddrRef != null) {
            Object remoteAddr = localContext.getAttribute("x-snssdk.remoteaddr");
            if (remoteAddr instanceof  String) {
                remoteAddrRef.value = (String) remoteAddr;
            }
        }
    }

    /**
     * Download counterpart of captureRemoteAddr: writes the same context attribute into the
     * caller's slot 0. It runs in a finally block, so the caller gets the address even when the
     * download throws, provided the attribute was set.
     */
    private static void restoreRemoteAddr(String[] remoteAddr, HttpContext localContext) {
        if (remoteAddr == null || remoteAddr.length == 0 || localContext == null) {
            return;
        }
        Object restoredAddr = localContext.getAttribute("x-snssdk.remoteaddr");
        if (restoredAddr instanceof String) {
            remoteAddr[0] = (String)restoredAddr;
        }
    }

    /**
     * Uploads a single file with progress reporting. Only FilePart parts are used, and each one
     * replaces the entity built so far, so with several file parts only the last is sent. That
     * file always goes out under the field name "file", and its length is the total given to the
     * progress entity. With no file part, nothing is sent and null is returned.
     */
    @Override
    public String postFile(int maxLength, String url, MultiPart multiPart,
                           ProgressListener<Long> listener, long minProgressStep, Abortable[] abortHolder) throws Exception {
        HttpPost httppost = createPost(url);
        if (httppost == null) {
            return null;
        }
        ProgressMultipartEntity entity = null;
        List<MultiPart.Part> params = multiPart.getParts();
        for (MultiPart.Part param : params) {
            if (param instanceof MultiPart.FilePart) {
                File f = (File)param.getValue();
                entity = new ProgressMultipartEntity(listener, f.length(), minProgressStep);
                FileBody fileBody = new FileBody(f);
                entity.addPart("file", fileBody);
            }
        }

        if (entity != null) {
            httppost.setEntity(entity);
            return post(maxLength, url, httppost, abortHolder);
        }
        return null;
    }

    /**
     * Sends a multipart/form-data POST: the plain params first, as string bodies in list order,
     * then each multipart part according to its type. Parts of any other type are skipped. Both
     * params and multiPart must be non-null because each is iterated directly, and no progress is
     * reported.
     */
    @Override
    public String postMultipart(int maxLength, String url, List<NameValuePair> params,
                                MultiPart multiPart, Abortable[] abortHolder) throws Exception {
        HttpPost httppost = createPost(url);
        if (httppost == null) {
            return null;
        }
        MultipartEntity entity = new MultipartEntity();
        for (NameValuePair param : params) {
            entity.addPart(param.getName(), new StringBody(param.getValue()));
        }

        List<MultiPart.Part> multiParams = multiPart.getParts();
        for (MultiPart.Part param : multiParams) {
            if (param instanceof MultiPart.StringPart) {
                entity.addPart(param.getName(), new StringBody((String) param.getValue()));
            } else if (param instanceof MultiPart.BytesPart) {
                MultiPart.BytesPart byteParam = (MultiPart.BytesPart)param;
                // A byte part carries its own file name into the body it creates.
                entity.addPart(byteParam.getName(), new ByteArrayBody((byte[])byteParam.getValue(), byteParam.getFileName()));
            } else if (param instanceof MultiPart.FilePart) {
                entity.addPart(param.getName(), new FileBody((File)param.getValue()));
            }
        }

        httppost.setEntity(entity);
        return post(maxLength, url, httppost, abortHolder);
    }

    /**
     * Sends a GET and returns the body of a 200 response. Unlike the POST paths, it follows
     * redirects, lets the caller choose cookie syncing, and never takes the SSL retry, because
     * trustAllSsl is always false here. With reuseHttpClient true the shared client stays open;
     * otherwise the client is shut down in finally.
     */
    @Override
    public String get(int maxLength, String url, List<Header> headers,
                      boolean reuseHttpClient, boolean forceSslPass,
                      List<Header> outHeaders, boolean syncCookies) throws Exception {
        DefaultHttpClient httpClient = buildClient(reuseHttpClient, syncCookies, false);

        long startTime = System.currentTimeMillis();
        long elapsedTime = 0;
        HttpContext localContext = new BasicHttpContext();
        String logId = null;

        String ret = null;
        NetworkUtils.RemoteAddrRef remoteAddrRef = new NetworkUtils.RemoteAddrRef();
        try {
            String[] remoteAddr = new String[1];
            HttpGet httpget = new HttpGet(NetworkUtils.resolveUrl(url, remoteAddr));
            applyHostHeader(httpget, remoteAddr);

            // follow redirects and accept gzip
            HttpClientParams.setRedirecting(httpget.getParams(), true);
            httpget.addHeader("Accept-Encoding", "gzip");

            // Caller headers are added after Accept-Encoding. Headers with a null or empty name
            // are dropped, while a null value is passed through.
            if (headers != null) {
                for (Header header : headers) {
                    final String name = header.getName();
                    final String value = header.getValue();
                    if (name != null && name.length() > 0) {
                        httpget.addHeader(name, value);
                    }
                }
            }

            //execute
            HttpResponse response = httpClient.execute(httpget, localContext);
            if (response.getFirstHeader("X-TT-LOGID") != null) {
                logId = response.getFirstHeader("X-TT-LOGID").getValue();
            }

            // pass the values of the configured response header to its listener
            if(NetworkUtils.getResponseHeaderListener() != null){
                String headerName = NetworkUtils.getResponseHeaderListener().getHeaderName();
                if(!StringUtils.isEmpty(headerName)){
                    Header[] responseHeaders = response.getHeaders(headerName);
                    if(responseHeaders != null && responseHeaders.length > 0){
                        List<String> values = new ArrayList<String>();
                        for(Header header : responseHeaders)
                            values.add(header.getValue());

                        NetworkUtils.getResponseHeaderListener().onHeaderValues(values);
                    }
                }
            }

            Header header;
            // Caching headers are copied before the status is checked, so outHeaders is filled
            // even when a non-200 response then throws. Only ETag, Last-Modified and Cache-Control
            // are kept, matched case-insensitively, and each is copied into a new BasicHeader.
            if (outHeaders != null) {
                HeaderIterator it = response.headerIterator();
                while (it.hasNext()) {
                    header = it.nextHeader();
                    if (header == null) {
                        continue;
                    }
                    final String name = header.getName();
                    if ("ETag".equalsIgnoreCase(name) ||
                            "Last-Modified".equalsIgnoreCase(name) ||
                            "Cache-Control".equalsIgnoreCase(name)) {
                        outHeaders.add(
                                new BasicHeader(header.getName(), header.getValue()));
                    }
                }
            }

            int statusCode = response.getStatusLine().getStatusCode();
            captureRemoteAddr(localContext, remoteAddrRef);

            // Only exactly 200 yields a body. For example, a 304 Not Modified after a conditional
            // header throws HttpResponseException(304, reason).
            if (statusCode == HttpStatus.SC_OK) {

                // get the response content
                HttpEntity entity = response.getEntity();
                // As in doPost, a missing entity returns null without success monitoring or
                // logging.
                if (entity == null) {
                    return null;
                }
                ret = readEntity(maxLength, entity);

                elapsedTime = System.currentTimeMillis() - startTime;
                NetworkUtils.monitorSuccess(url, elapsedTime,
                        remoteAddrRef);
                NetworkUtils.logSuccess(elapsedTime,
                        startTime, url, logId, remoteAddrRef);
            } else {
                String message = response.getStatusLine().getReasonPhrase();

                HttpEntity entity = response.getEntity();
                if (null != entity) {
                    NetworkUtils.closeQuietly(response.getEntity().getContent());
                }

                // throw on error response
                throw new HttpResponseException(statusCode, message);
            }

        } catch (Exception e) {
            // As in doPost, every failure is reported with its elapsed time and rethrown
            // unchanged.
            elapsedTime = System.currentTimeMillis() - startTime;
            NetworkUtils.monitorError(url, e, elapsedTime,
                    remoteAddrRef);
            NetworkUtils.logError(elapsedTime,
                    startTime, url, logId, remoteAddrRef, e);
            throw e;
        } finally {
            if (reuseHttpClient == false) {
                try {
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    /**
     * Sends params as an application/x-www-form-urlencoded body in UTF-8, copying each pair into a
     * BasicNameValuePair. Unlike the multipart uploads, it honors the caller's reuseHttpClient. A
     * null params list throws before any request is made.
     */
    @Override
    public String postForm(int maxLength, String url,
                           List<NameValuePair> params, boolean reuseHttpClient, Abortable[] abortHolder) throws Exception {
        HttpPost httppost = createPost(url);
        if (httppost == null) {
            return null;
        }
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        for (NameValuePair param : params) {
            data.add(new BasicNameValuePair(param.getName(), param.getValue()));
        }
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(data, HTTP.UTF_8);
        httppost.setEntity(entity);
        return postWithRetry(maxLength, url, httppost, reuseHttpClient, abortHolder);
    }

    /**
     * Posts the bytes unchanged; zipType only labels them with Content-Encoding, so they must
     * already be in that encoding. A null or empty contentType sets no Content-Type header here.
     * This method always uses a per-call client and offers no abort handle.
     */
    @Override
    public String postBytes(int maxLength, String url,
                            byte[] bytes, String zipType, String contentType) throws Exception {
        HttpPost httppost = createPost(url);
        if (httppost == null) {
            return null;
        }
        if (zipType != null) {
            httppost.setHeader("Content-Encoding", zipType);
        }
        if (contentType != null && contentType.length() > 0) {
            httppost.setHeader("Content-Type", contentType);
        }
        ByteArrayEntity entity = new ByteArrayEntity(bytes);
        httppost.setEntity(entity);
        return postWithRetry(maxLength, url, httppost, false, null);
    }

    /**
     * Streams one GET response into a file through NetworkUtils.downloadFile and returns its
     * result. It always uses its own cookie-less PlainHttpClient with 15-second timeouts, follows
     * redirects, and shuts that client down in finally whatever the outcome. It returns false when
     * paused right after the response arrives or when a 200 has no entity, and throws
     * HttpResponseException for any other status.
     */
    @Override
    public boolean download(int maxLength, String url, String dir,
                            String name, String tmpName, Holder<String> retFileName,
                            String extra, PauseChecker pauseCheck,
                            List<NameValuePair> headers, String[] remoteAddr, int[] length) throws Exception {
        boolean success = false;
        InputStream inputStream = null;
        HttpEntity entity = null;
        DefaultHttpClient client = null;

        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, 15 * 1000);
        HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpClientParams.setRedirecting(params, true);

        HttpContext localContext = new BasicHttpContext();
        client = new PlainHttpClient(params);
        NetworkUtils.applyDefaultParams(params);

        try {
            String[] resolved = new String[1];
            HttpGet request = new HttpGet(NetworkUtils.resolveUrl(url, resolved));
            applyHostHeader(request, resolved);
            // Caller headers are added as given, without the empty-name check that get applies.
            if (headers != null) {
                for (NameValuePair header : headers) {
                    request.addHeader(header.getName(), header.getValue());
                }
            }
            HttpResponse response = client.execute(request, localContext);

            // A pause requested while execute ran ends the download with false before any bytes
            // are read; the body is left unread and the client is shut down in finally.
            if (pauseCheck != null && pauseCheck.isPaused()) {
                return false;
            }
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode != HttpStatus.SC_OK) {
                String message = response.getStatusLine().getReasonPhrase();
                if (response.getEntity() != null) {
                    NetworkUtils.closeQuietly(response.getEntity().getContent());
                }
                throw new HttpResponseException(responseCode, message);
            }

            entity = response.getEntity();
            if (entity == null) {
                return false;
            }
            if (entity != null) {
                // length[0] receives the declared content length, or 0 when it exceeds int range.
                // An unknown length of -1 passes the check and is stored as -1. For example,
                // 3,000,000,000 leaves 0, while 1,048,576 is stored as is; with gzip, this is the
                // compressed length.
                if (length != null && length.length > 0) {
                    length[0] = 0;
                    long entityLength = entity.getContentLength();
                    if (entityLength <= Integer.MAX_VALUE) {
                        length[0] = (int) entityLength;
                    }
                }
                inputStream = entity.getContent();
                Header encoding = entity.getContentEncoding();
                if (encoding != null
                        && "gzip".equalsIgnoreCase(encoding.getValue())) {
                    // Decompression happens here, so downloadFile reads decoded bytes, while the
                    // length it receives is still the entity's declared, compressed length.
                    inputStream = new GZIPInputStream(inputStream);
                    if (Logger.debug()) {
                        Logger.v("SsApacheHttpClient",
                                "get gzip response for file download");
                    }
                }

                // downloadFile gets an abort handle for this request together with maxLength, the
                // target names, extra and pauseCheck.
                success = NetworkUtils.downloadFile(inputStream,
                        entity.getContentLength(),
                        new AbortableRequest(request), maxLength, dir, name,
                        tmpName, retFileName, extra, pauseCheck);
            } else {
                throw new IllegalArgumentException("HTTP entity may not be null");
            }
        } finally {
            restoreRemoteAddr(remoteAddr, localContext);
            try {
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
            } catch (Throwable t) {
            }
        }
        return success;
    }

    /**
     * Follows the same flow as download, except that the client uses the caller's RedirectHandler
     * to decide on redirects, and the target names arrive as StringBuffers that are read with
     * toString only when the copy starts.
     */
    @Override
    public boolean downloadWithRedirect(int maxLength, String url, StringBuffer dir,
                                        StringBuffer name, StringBuffer tmpName, Holder<String> retFileName,
                                        String extra, PauseChecker pauseCheck,
                                        List<NameValuePair> headers, String[] remoteAddr, int[] length, RedirectHandler redirectHandler) throws Exception {
        boolean success = false;
        InputStream inputStream = null;
        HttpEntity entity = null;
        DefaultHttpClient client = null;

        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, 15 * 1000);
        HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpClientParams.setRedirecting(params, true);

        HttpContext localContext = new BasicHttpContext();
        client = new PlainHttpClient(params);
        NetworkUtils.applyDefaultParams(params);
        // The handler applies only to this client, since a new client is built for every call.
        client.setRedirectHandler(redirectHandler);

        try {
            String[] resolved = new String[1];
            HttpGet request = new HttpGet(NetworkUtils.resolveUrl(url, resolved));
            applyHostHeader(request, resolved);
            if (headers != null) {
                for (NameValuePair header : headers) {
                    request.addHeader(header.getName(), header.getValue());
                }
            }
            HttpResponse response = client.execute(request, localContext);

            if (pauseCheck != null && pauseCheck.isPaused()) {
                return false;
            }
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode != HttpStatus.SC_OK) {
                throw new HttpResponseException(responseCode, response
                        .getStatusLine().getReasonPhrase());
            }

            entity = response.getEntity();
            if (entity == null) {
                return false;
            }
            if (entity != null) {
                if (length != null && length.length > 0) {
                    length[0] = 0;
                    long entityLength = entity.getContentLength();
                    if (entityLength <= Integer.MAX_VALUE) {
                        length[0] = (int) entityLength;
                    }
                }
                inputStream = entity.getContent();
                Header encoding = entity.getContentEncoding();
                if (encoding != null
                        && "gzip".equalsIgnoreCase(encoding.getValue())) {
                    inputStream = new GZIPInputStream(inputStream);
                    if (Logger.debug()) {
                        Logger.v("SsApacheHttpClient",
                                "get gzip response for file download");
                    }
                }

                // dir, name and tmpName are read at this point, after execute has followed any
                // redirects, so their contents at this moment are what downloadFile receives.
                success = NetworkUtils.downloadFile(inputStream,
                        entity.getContentLength(),
                        new AbortableRequest(request), maxLength, dir.toString(), name.toString(),
                        tmpName.toString(), retFileName, extra, pauseCheck);
            } else {
                throw new IllegalArgumentException("HTTP entity may not be null");
            }
        } finally {
            restoreRemoteAddr(remoteAddr, localContext);
            try {
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
            } catch (Throwable t) {
            }
        }
        return success;
    }

    /**
     * Periodically closes expired and idle connections of the pool.
     * After six rounds it sleeps until woken again.
     */
    public static class IdleConnectionMonitor extends Thread {

        private final ClientConnectionManager connManager;
        private volatile boolean stopped;
        /**
         * Rounds of pruning left before the thread parks. Each round waits up to 5 seconds, so 6
         * rounds give about 30 seconds of pruning after the last wake.
         */
        private int countdown = 6;

        public IdleConnectionMonitor(ClientConnectionManager connManager) {
            super("IdleConnectionMonitor");
            this.connManager = connManager;
        }

        /**
         * Called from buildClient under the NetworkUtils lock each time the shared client is
         * reused. Resetting countdown and notifying under the monitor's own lock wakes the thread
         * whether it is parked in wait() or partway through wait(5000), and the reset buys six
         * more rounds.
         */
        public void wake() {
            synchronized (this) {
                countdown = 6;
                // Notifies the monitor, if it's waiting in
                // wait() method.
                notifyAll();
            }
        }

        @Override
        public void run() {
            // Pruning runs while holding the monitor's lock, so wake() blocks until the current
            // round finishes. An early notify cuts the current 5-second wait short, so frequent
            // wakes make rounds run more often. An interrupt ends the thread.
            try {
                while (!stopped) {
                    synchronized (this) {
                        // Waits 5 seconds and reaps dead connections.
                        wait(5000);
                        // Errors from the manager are swallowed so one failed prune does not end
                        // the thread.
                        try {
                            // Close expired connections
                            connManager.closeExpiredConnections();
                            // Close connections idle for more than 30 seconds
                            connManager.closeIdleConnections(30,
                                    TimeUnit.SECONDS);
                        } catch (Throwable t) {
                        }
                        // Example: after a wake, countdown goes from 6 down to 0 over six rounds;
                        // the sixth round prunes and then parks until the next wake.
                        countdown--;
                        if (countdown <= 0) {
                            // Sleep until woken
                            wait();
                        }
                    }
                }
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Pooled manager used for the shared client when Logger.debug() is true. It differs from its
     * parent only by wrapping the connection operator for logging.
     */
    static class LoggingConnManager extends ThreadSafeClientConnManager {

        public LoggingConnManager(HttpParams params, SchemeRegistry schreg) {
            super(params, schreg);
        }

        @Override
        protected ClientConnectionOperator createConnectionOperator(SchemeRegistry sr) {
            ClientConnectionOperator connectionOperator = super.createConnectionOperator(sr);
            // Debug mode is checked again here, and a null operator from the parent is returned
            // unchanged.
            if (Logger.debug() && connectionOperator != null) {
                connectionOperator = new ConnectionOperatorWrapper(connectionOperator);
            }
            return connectionOperator;
        }

    }

    /**
     * Use for print debug info
     */
    static class ConnectionOperatorWrapper implements ClientConnectionOperator {

        /**
         * Every call is forwarded to this operator; the wrapper only adds a log line after a
         * connection opens.
         */
        private final ClientConnectionOperator delegate;

        public ConnectionOperatorWrapper(ClientConnectionOperator clientConnectionOperator) {
            delegate = clientConnectionOperator;
        }

        @Override
        public OperatedClientConnection createConnection() {
            return delegate.createConnection();
        }

        @Override
        public void openConnection(OperatedClientConnection conn,
                                   HttpHost target, InetAddress local, HttpContext context, HttpParams params)
                throws IOException {
            // Logging happens after the delegate returns, so only successful opens are logged, and
            // a failure to open propagates before it. Exceptions from building the log message are
            // swallowed so logging cannot fail the connection.
            delegate.openConnection(conn, target, local, context, params);
            try {
                Logger.d("SsApacheHttpClient",
                        "openConnection: " + target.toURI());
            } catch (Exception e) {

            }
        }

        @Override
        public void updateSecureConnection(OperatedClientConnection conn, HttpHost target,
                                           HttpContext context,
                                           HttpParams params) throws IOException {
            delegate.updateSecureConnection(conn, target, context, params);
        }

    }
}

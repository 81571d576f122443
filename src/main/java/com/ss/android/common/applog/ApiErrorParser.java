/*
 * Maps a request failure to the status code the API monitor reports. An HTTP error answer keeps
 * its real status, and failures without an answer get small codes from 1 to 7.
 */
package com.ss.android.common.applog;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Turns a request failure into the status reported by the API monitor: the HTTP status of an
 * error answer, or a code below 200 for failures without an answer.
 */
class ApiErrorParser {

    /**
     * Every code here is below 200, so none of them can be confused with an HTTP status.
     */
    static final int UNKNOWN = 1;
    static final int CONNECT_TIMEOUT = 2;
    static final int SOCKET_TIMEOUT = 3;
    static final int UNKNOWN_HOST = 4;
    static final int CONNECT_REFUSED = 5;
    static final int SSL_ERROR = 6;
    static final int IO_ERROR = 7;

    /** @param ipOut receives in [0] the address the failed connection went to, when known */
    static int parseStatusCode(Throwable e, String[] ipOut) {
        // A server that answered with an error status keeps that status, for example 404.
        if (e instanceof HttpResponseException) {
            return ((HttpResponseException) e).getStatusCode();
        }
        // This is checked before ConnectException, which it extends, so the refused address can
        // still be captured into ipOut.
        if (e instanceof HttpHostConnectException) {
            HttpHost host = ((HttpHostConnectException) e).getHost();
            if (host != null && host.getAddress() != null && ipOut != null && ipOut.length > 0) {
                ipOut[0] = host.getAddress().getHostAddress();
            }
            return CONNECT_REFUSED;
        }
        // The timeout checks come before the IOException check, because both timeout classes are
        // IOExceptions too.
        if (e instanceof ConnectTimeoutException) {
            return CONNECT_TIMEOUT;
        }
        if (e instanceof SocketTimeoutException) {
            return SOCKET_TIMEOUT;
        }
        if (e instanceof UnknownHostException) {
            return UNKNOWN_HOST;
        }
        if (e instanceof ConnectException) {
            return CONNECT_REFUSED;
        }
        // SSLException is also an IOException, so it must be tested before the generic IO_ERROR
        // case.
        if (e instanceof SSLException) {
            return SSL_ERROR;
        }
        if (e instanceof IOException) {
            return IO_ERROR;
        }
        // A null throwable fails every instanceof test, so it ends up here as UNKNOWN.
        return UNKNOWN;
    }
}

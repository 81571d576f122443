/*
 * Declares the transport calls of the networking layer: form, multipart, file and raw-byte posts,
 * GETs and downloads. Each returns the response body text, or a success flag for downloads.
 * Several calls hand extra results back through mutable parameters instead of return values. These
 * are the Abortable arrays, a Holder for the file name, one-element String and int arrays, and
 * StringBuffers for directory and names in the redirect variant.
 */
package com.ss.android.common.http;

import com.ss.android.common.http.multipart.MultiPart;
import com.ss.android.common.util.Holder;
import com.ss.android.common.util.PauseChecker;
import com.ss.android.common.util.ProgressListener;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.RedirectHandler;

import java.util.List;

/**
 * The HTTP transport behind NetworkUtils. The first int of every call limits the bytes read from
 * the response (0 or less: no limit). Non-200 answers throw HttpResponseException.
 */
public interface HttpApi {

    /** Uploads the file parts of {@code multiPart} (each as part "file"), reporting bytes sent. */
    String postFile(int maxLength, String url, MultiPart multiPart, ProgressListener<Long> listener,
                    long minProgressStep, Abortable[] abortHolder) throws Exception;

    /**
     * Sends the name-value params and the parts of multiPart together in one multipart request.
     */
    String postMultipart(int maxLength, String url, List<NameValuePair> params, MultiPart multiPart,
                         Abortable[] abortHolder) throws Exception;

    /** GET; {@code outHeaders}, when given, receives the response's cache validator headers. */
    String get(int maxLength, String url, List<Header> headers, boolean reuseClient, boolean forceSslPass,
               List<Header> outHeaders, boolean syncCookies) throws Exception;

    String postForm(int maxLength, String url, List<NameValuePair> params, boolean reuseClient,
                    Abortable[] abortHolder) throws Exception;

    String postBytes(int maxLength, String url, byte[] bytes, String zipType, String contentType) throws Exception;

    /**
     * Besides the boolean, results are written into caller-allocated holders: retFileName and the
     * one-element remoteAddr and length arrays, which the caller reads after the call.
     */
    boolean download(int maxLength, String url, String dir, String name, String tmpName, Holder<String> retFileName,
                     String extra, PauseChecker pauseCheck, List<NameValuePair> headers, String[] remoteAddr,
                     int[] length) throws Exception;

    boolean downloadWithRedirect(int maxLength, String url, StringBuffer dir, StringBuffer name, StringBuffer tmpName,
                                 Holder<String> retFileName, String extra, PauseChecker pauseCheck,
                                 List<NameValuePair> headers, String[] remoteAddr, int[] length,
                                 RedirectHandler redirectHandler) throws Exception;
}

/*
 * Runs after each response and reads the connection from the execution context. Only connections
 * that expose an InetAddress yield a value. That value is stored as a textual IP under
 * REMOTE_ADDR, so later code holding the same context can read it.
 */
package com.ss.android.common.http.impl.apache;

import org.apache.http.HttpInetConnection;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

import java.net.InetAddress;

/** Puts the IP of the connection that answered into the context as "x-snssdk.remoteaddr". */
class RemoteAddrInterceptor implements HttpResponseInterceptor {

    static final String REMOTE_ADDR = "x-snssdk.remoteaddr";

    @Override
    public void process(HttpResponse response, HttpContext context) {
        Object conn = context.getAttribute(ExecutionContext.HTTP_CONNECTION);
        if (conn instanceof HttpInetConnection) {
            // Catching every exception keeps a failed address lookup from aborting the rest of the
            // response processing.
            try {
                InetAddress address = ((HttpInetConnection) conn).getRemoteAddress();
                if (address != null) {
                    context.setAttribute(REMOTE_ADDR, address.getHostAddress());
                }
            } catch (Exception e) {
                // a closed connection has no address; the report then carries none
            }
        }
    }
}

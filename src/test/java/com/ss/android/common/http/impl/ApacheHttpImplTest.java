/*
 * Runs ApacheHttpImpl and the NetworkUtils entry points against a JDK HttpServer on a free
 * loopback port. startServer sets NetworkUtils.API_SERVER_PROPERTY to that port, and the tests
 * show that requests for the API host names then arrive there with the requested name kept in the
 * Host header. stopServer restores the earlier property value. handle records each request into
 * last and picks the reply by path: /fail gives 500, /moved a 302, /file a binary body, /login
 * also sets a cookie, and any other path a JSON success. Each test compares last with what the
 * client should have sent.
 */
package com.ss.android.common.http.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ss.android.common.http.multipart.MultiPart;
import com.ss.android.common.util.Holder;
import com.ss.android.common.util.NetworkUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApacheHttpImplTest {

    /** What the stand-in server saw of the last request. */
    static class Seen {
        String method;
        String uri;
        String host;
        String cookie;
        String contentType;
        byte[] body;
    }

    private HttpServer server;
    private String previousServer;
    /**
     * Written by the server's handler thread and read by the test thread, hence volatile; each
     * request replaces it, so it holds only the latest request.
     */
    private volatile Seen last;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // The old value is saved so stopServer can put it back and later tests are not sent to a
        // stopped server.
        previousServer = System.getProperty(NetworkUtils.API_SERVER_PROPERTY);
        System.setProperty(NetworkUtils.API_SERVER_PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
        NetworkUtils.setAppContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        // A null old value means the property was unset, so it is cleared; System.setProperty
        // would throw on a null value.
        if (previousServer != null) {
            System.setProperty(NetworkUtils.API_SERVER_PROPERTY, previousServer);
        } else {
            System.clearProperty(NetworkUtils.API_SERVER_PROPERTY);
        }
        // Delay 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Runs on the server's thread for every request; it fills a fresh Seen and publishes it with
     * one write, so the test never reads a half-filled record.
     */
    private void handle(HttpExchange exchange) throws java.io.IOException {
        Seen seen = new Seen();
        seen.method = exchange.getRequestMethod();
        seen.uri = exchange.getRequestURI().toString();
        seen.host = exchange.getRequestHeaders().getFirst("Host");
        seen.cookie = exchange.getRequestHeaders().getFirst("Cookie");
        seen.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        // The whole request body is drained here, which the form and multipart tests inspect.
        seen.body = readAll(exchange.getRequestBody());
        last = seen;
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] answer;
        if (path.equals("/fail")) {
            status = 500;
            answer = "{\"message\":\"error\"}".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/moved")) {
            status = 302;
            exchange.getResponseHeaders().add("Location", "http://api.essay.example/elsewhere");
            answer = new byte[0];
        } else if (path.equals("/file")) {
            answer = "file-content".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        } else {
            if (path.equals("/login")) {
                exchange.getResponseHeaders().add("Set-Cookie", "sessionid=abc; Path=/");
            }
            answer = "{\"message\":\"success\",\"data\":{}}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        }
        // For the JDK server a length of -1 means no body, while 0 would mean a chunked body of
        // unknown length, so the empty 302 reply is sent with -1.
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1; the stream is left open.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void getGoesToStandInWithThePlaceholderHostAndKeepsItsCookies() throws Exception {
        ApacheHttpImpl http = new ApacheHttpImpl();
        // The URL is https, yet the plain-HTTP server receives it with path and query intact and
        // the original name in Host, so the scheme and address are rewritten but the Host header
        // is not.
        String body = http.get(-1, "https://api.essay.example/login?x=1", null, false, false, null, true);
        assertEquals("{\"message\":\"success\",\"data\":{}}", body);
        assertEquals("GET", last.method);
        assertEquals("/login?x=1", last.uri);
        assertEquals("api.essay.example", last.host);

        // The next request, to a different path, must carry the cookie that /login set, reduced to
        // name and value, so one ApacheHttpImpl keeps cookies across calls.
        http.get(-1, "http://api.essay.example/2/user/info/", null, false, false, null, true);
        assertEquals("sessionid=abc", last.cookie);
    }

    @Test
    public void formPostSendsUtf8Fields() throws Exception {
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("group_id", "42"));
        params.add(new BasicNameValuePair("text", "caf\u00e9 & more"));
        // The first argument is the body size limit exercised by the last test; 8192 is well above
        // the short JSON reply. The text value holds a non-ASCII letter, an ampersand and spaces
        // that must survive form encoding.
        String body = NetworkUtils.executePost(8192, "http://ib.service.example/2/essay/ugc/delete/", params);

        assertEquals("{\"message\":\"success\",\"data\":{}}", body);
        assertEquals("POST", last.method);
        assertEquals("ib.service.example", last.host);
        assertTrue(last.contentType.startsWith("application/x-www-form-urlencoded"));
        // The body is split on raw ampersands before each field is decoded, which only works
        // because the ampersand inside the text value arrives encoded.
        String form = new String(last.body, StandardCharsets.UTF_8);
        assertEquals(Arrays.asList("group_id=42", "text=caf\u00e9 & more"),
                Arrays.asList(URLDecoder.decode(form.split("&")[0], "UTF-8"),
                        URLDecoder.decode(form.split("&")[1], "UTF-8")));
    }

    @Test
    public void multipartUploadSendsFieldsThenParts() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
        MultiPart multiPart = new MultiPart();
        multiPart.addPart(new MultiPart.StringPart("text", "hello"));
        multiPart.addPart(new MultiPart.BytesPart("image", new byte[]{1, 2, 3}, "a.jpg"));
        multiPart.addPart(new MultiPart.FilePart("video", file));
        List<NameValuePair> fields = new ArrayList<>();
        fields.add(new BasicNameValuePair("category_id", "7"));

        // The form fields and the multipart parts are passed separately; the assertions expect the
        // field first, then the parts in the order they were added.
        new ApacheHttpImpl().postMultipart(-1, "http://api.example/2/essay/ugc/post/", fields, multiPart, null);

        assertEquals("api.example", last.host);
        assertTrue(last.contentType.startsWith("multipart/form-data"));
        // ISO-8859-1 maps every byte to one char, so the binary image bytes cannot distort the
        // string and the indexOf results follow byte order.
        String body = new String(last.body, StandardCharsets.ISO_8859_1);
        int field = body.indexOf("name=\"category_id\"");
        int text = body.indexOf("name=\"text\"");
        int image = body.indexOf("name=\"image\"; filename=\"a.jpg\"");
        int video = body.indexOf("name=\"video\"; filename=\"" + file.getName() + "\"");
        // A missing part gives -1 and fails this chain, so every part must be present and in
        // strictly increasing order.
        assertTrue(field >= 0 && field < text && text < image && image < video);
        assertTrue(body.contains("file body"));
    }

    @Test
    public void downloadGoesThroughTheMappingAndWritesTheFile() throws Exception {
        File dir = Files.createTempDirectory("dl").toFile();
        Holder<String> name = new Holder<>();
        // One-element arrays serve as out-parameters that download fills; name is the Holder
        // counterpart.
        String[] remoteAddr = new String[1];
        int[] length = new int[1];

        // The file is asked for as f.bin inside dir; the nulls leave the optional arguments
        // unused.
        boolean ok = new ApacheHttpImpl().download(-1, "http://i.service.example/file", dir.getPath(), "f.bin",
                null, name, null, null, null, remoteAddr, length);

        assertTrue(ok);
        assertEquals("i.service.example", last.host);
        assertEquals("file-content", new String(Files.readAllBytes(new File(dir, "f.bin").toPath()),
                StandardCharsets.UTF_8));
        assertEquals("f.bin", name.value);
        // 12 is the byte length of the file-content body that handle sends for /file.
        assertEquals(12, length[0]);
        assertEquals("127.0.0.1", remoteAddr[0]);
        // A successful download leaves no f.bin.tmp beside the final file.
        assertFalse(new File(dir, "f.bin.tmp").exists());
    }

    @Test
    public void serverErrorAndPostRedirectThrowWithTheStatus() throws Exception {
        try {
            // A 500 reply surfaces as HttpResponseException carrying that status instead of a
            // returned body.
            NetworkUtils.executeGet(-1, "http://api.example/fail");
            fail();
        } catch (HttpResponseException e) {
            assertEquals(500, e.getStatusCode());
        }
        try {
            // The 302 to a POST is not followed: the exception carries 302 and last still holds
            // the /moved request, so no follow-up request reached the server.
            NetworkUtils.executePost(-1, "http://api.example/moved", new ArrayList<BasicNameValuePair>());
            fail();
        } catch (HttpResponseException e) {
            assertEquals(302, e.getStatusCode());
            assertEquals("/moved", last.uri);
        }
    }

    @Test
    public void bodyLongerThanTheLimitIsRefused() throws Exception {
        try {
            // The JSON success reply is about 30 bytes, so a limit of 10 makes executeGet throw an
            // IOException whose message includes the limit.
            NetworkUtils.executeGet(10, "http://api.example/2/essay/settings/");
            fail();
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage().contains("10"));
        }
    }
}

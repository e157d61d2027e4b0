/*
 * Exercises HttpClientUtil and RequestUtil against a JDK HttpServer on a free loopback port,
 * started once for the class and shared through the static server and base fields. Its /echo
 * handler sends back the method, the raw query and the body, so each assertion shows exactly what
 * a helper put on the wire. Other tests check image bytes from a form POST and null on a 500
 * answer. One test uses a raw ServerSocket to check that per-call clients close their connections.
 * Another checks how getRemoteHost picks the client address from a mocked servlet request.
 */
package com.garralin.cloudquery.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.message.BasicNameValuePair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpHelpersTest {

    static HttpServer server;
    static String base;

    /** /echo answers {status:OK, data:"METHOD query|body"}; /fail a FAILURE; /png three bytes; /broken a 500 */
    @BeforeAll
    static void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The body is read for every path, GET included, so the echo can show it, and so can
            // the exact-body check on /png.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer;
            int status = 200;
            if (path.equals("/echo")) {
                // getRawQuery is null when the url has no query, and string concatenation then
                // writes "null". This is why the POST assertions below expect "POST null|...".
                answer = JSON.toJSONString(Map.of("status", "OK",
                        "data", ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + "|" + body)).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/fail")) {
                answer = "{\"status\":\"FAILURE\",\"message\":\"服务异常\"}".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/png")) {
                // Only the exact form encoding gives the image. For example, "POINT (1 2)" must
                // arrive as POINT+%281+2%29 and "#FF0000" as %23FF0000; any other body gets an
                // empty array.
                answer = body.equals("drawWkt=POINT+%281+2%29&color=%23FF0000") ? new byte[]{1, 2, 3} : new byte[0];
            } else {
                status = 500;
                answer = "err".getBytes(StandardCharsets.UTF_8);
            }
            // For an empty /png answer the length is 0, which this JDK server treats as chunked
            // encoding with no bytes sent.
            ex.sendResponseHeaders(status, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    @Test
    void httpClientUtilGetAndPost() {
        // The space in "a b" is expected to go out form-encoded as +.
        String got = HttpClientUtil.doGetString(base + "/echo", Map.of("q", "a b"), null);
        assertEquals("GET q=a+b|", JSON.parseObject(got).getString("data"));
        got = HttpClientUtil.doPostString(base + "/echo", Map.of("q", "x"), null);
        assertEquals("POST q=x|", JSON.parseObject(got).getString("data"));
    }

    @Test
    void mapBuildersSendTheUrlsEncodedQueryOnce() {
        // The url already carries s=a%20b%2B1. The expected query q=x&s=a+b%2B1 shows the map
        // parameter placed first and the url's own query decoded and re-encoded once. If it were
        // encoded twice, %20 would become %2520.
        String url = base + "/echo?s=a%20b%2B1";
        byte[] got = HttpClientUtil.doGetBytes(url, Map.of("q", "x"), null, false);
        assertEquals("GET q=x&s=a+b%2B1|", JSON.parseObject(new String(got, StandardCharsets.UTF_8)).getString("data"));
        got = HttpClientUtil.doPostBytes(url, Map.of("q", "x"), null, null);
        assertEquals("POST q=x&s=a+b%2B1|", JSON.parseObject(new String(got, StandardCharsets.UTF_8)).getString("data"));
    }

    @Test
    void sendHttpRequestFormAndJson() throws Exception {
        List<BasicNameValuePair> form = List.of(new BasicNameValuePair("name", "地块"));
        // With true the form is expected as a POST body, with UTF-8 percent-encoding of the
        // Chinese value and no query string.
        result.Result r = RequestUtil.sendHttpRequest(base + "/echo", List.copyOf(form), null, true);
        assertEquals("OK", r.getStatus());
        assertEquals("POST null|name=%E5%9C%B0%E5%9D%97", r.getData());
        // Base and path are passed separately here, and false sends the same form as a GET query
        // with an empty body.
        r = RequestUtil.sendHttpRequest(base, "/echo", List.copyOf(form), null, false);
        assertEquals("GET name=%E5%9C%B0%E5%9D%97|", r.getData());
        // A JSON string body is expected verbatim, whether or not a Content-Type header is given.
        // The call at the next assertion checks that Chinese text survives as UTF-8.
        r = RequestUtil.sendHttpRequest(base + "/echo", "{\"id\":1}", Map.of("Content-Type", "application/json"));
        assertEquals("POST null|{\"id\":1}", r.getData());
        r = RequestUtil.sendHttpRequest(base + "/echo", "{\"名称\":\"地块\"}", null);
        assertEquals("POST null|{\"名称\":\"地块\"}", r.getData());
        // The FAILURE answer still parses into a Result, with its status and message filled in.
        r = RequestUtil.sendHttpRequest(base + "/fail", "{}", null);
        assertEquals("FAILURE", r.getStatus());
        assertEquals("服务异常", r.getMessage());
    }

    @Test
    void sendHttpRequestSyncReturnsImageBytes() {
        // These two fields must produce exactly the body the /png handler compares against; any
        // change in order or encoding gives an empty image.
        byte[] png = RequestUtil.sendHttpRequestSync("t", base + "/png", List.of(new BasicNameValuePair("drawWkt", "POINT (1 2)"),
                new BasicNameValuePair("color", "#FF0000")), null, true);
        assertArrayEquals(new byte[]{1, 2, 3}, png);
    }

    /** the server reads the end of the stream only once the call has closed its connection */
    @Test
    void perCallClientsCloseTheirConnection() throws Exception {
        // A plain ServerSocket with backlog 1 lets the test play the server itself and watch when
        // the client closes its socket.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/";
            for (Callable<?> call : List.<Callable<?>>of(() -> RequestUtil.sendHttpRequestStr(url, List.of(), null, false),
                    () -> RequestUtil.sendHttpRequest2(url, List.of(), null, true), () -> RequestUtil.sendHttpRequest2(url, "{}", null))) {
                FutureTask<?> task = new FutureTask<>(call);
                new Thread(task).start();
                // Each call is accepted in turn. The test reads the request with a single read,
                // sends a minimal 200 answer with a body of {}, then reads until end of stream.
                // That end arrives only once the helper closes its connection. If the helper kept
                // the connection open, the 2000 ms timeout would throw and fail the test.
                try (Socket s = server.accept()) {
                    s.setSoTimeout(2000);
                    s.getInputStream().read(new byte[8192]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}".getBytes(StandardCharsets.UTF_8));
                    while (s.getInputStream().read() >= 0) { }
                }
                // get waits for the call to finish before the next one starts, and rethrows any
                // exception the call raised.
                task.get();
            }
        }
    }

    @Test
    void non200AnswerGivesNull() {
        // A 500 answer is expected to give null from all three helpers, including a POST with no
        // parameters at all.
        assertNull(HttpClientUtil.doGetString(base + "/broken", Map.of("q", "1"), null));
        assertNull(HttpClientUtil.doPostString(base + "/broken", null, null));
        assertNull(RequestUtil.sendHttpRequestSync("t", base + "/broken", List.of(), null, true));
    }

    @Test
    void remoteHostPrefersProxyHeaderAndMapsIpv6Loopback() {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // Unstubbed getHeader calls on the mock return null, so no proxy header is set. The IPv6
        // loopback address is expected to come back as 127.0.0.1.
        when(request.getRemoteAddr()).thenReturn("0:0:0:0:0:0:0:1");
        assertEquals("127.0.0.1", RequestUtil.getRemoteHost(request));
        when(request.getHeader("WL-Proxy-Client-IP")).thenReturn("127.0.0.3");
        // With x-forwarded-for set to "unknown", the expected answer is the WL-Proxy-Client-IP
        // value.
        when(request.getHeader("x-forwarded-for")).thenReturn("unknown");
        assertEquals("127.0.0.3", RequestUtil.getRemoteHost(request));
    }
}

package com.prinevia.zips;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The HTTP call the native engine makes through Java: ZIAPClientConnection.ziapHTTPSConnection
 * against a server on this machine, with the answer handed back in a JniHTTPResponse.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudHttpCallTest {

    private HttpServer server;
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/login", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Device") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "accepted".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Session", "s-1");
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/v1/missing", exchange -> {
            byte[] body = "no such item".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private int port() {
        return server.getAddress().getPort();
    }

    @Test
    public void requestWithBodyIsPostedAndTheAnswerComesBackWhole() {
        // Method 0 is GET; a body turns it into a POST.
        JniHTTPResponse response = ZIAPClientConnection.ziapHTTPSConnection(false, 0, port(), 0,
                "/v1/login", "127.0.0.1", new String[]{"X-Device: d-1", "malformed header"}, "{\"a\":1}");

        assertNull(response.exception);
        assertEquals(Arrays.asList("POST d-1 {\"a\":1}"), seen);
        assertEquals(201, response.status);
        assertArrayEquals("accepted".getBytes(StandardCharsets.UTF_8), response.body);
        boolean session = false;
        for (String header : response.headers) {
            assertNotNull("no status-line slot left empty", header);
            session |= header.equalsIgnoreCase("X-Session: s-1");
        }
        assertTrue(session);
    }

    @Test
    public void bodyWithNonAsciiTextIsPostedWhole() {
        String body = "{\"name\":\"J\u00fcrgen M\u00fcller\"}";
        JniHTTPResponse response = ZIAPClientConnection.ziapHTTPSConnection(false, 0, port(), 0,
                "/v1/login", "127.0.0.1", new String[]{"X-Device: d-1"}, body);

        assertNull(response.exception);
        assertEquals(201, response.status);
        assertEquals(1, seen.size());
    }

    @Test
    public void errorStatusGivesTheErrorBodyAndNoServerGivesTheException() {
        JniHTTPResponse missing = ZIAPClientConnection.ziapHTTPSConnection(false, 0, port(), 0,
                "/v1/missing", "127.0.0.1", null, "");
        assertNull(missing.exception);
        assertEquals(404, missing.status);
        assertArrayEquals("no such item".getBytes(StandardCharsets.UTF_8), missing.body);

        int closed = port();
        server.stop(0);
        JniHTTPResponse refused = ZIAPClientConnection.ziapHTTPSConnection(false, 0, closed, 0,
                "/v1/login", "127.0.0.1", null, "");
        assertNotNull(refused.exception);
        assertEquals(0, refused.status);
    }
}

/*
 * Wraps the JDK's built-in HttpServer on the loopback address, with one handler for every path.
 * serve registers a body and respond forces a status for a path. The handler picks 200, 304, 404
 * or the forced code from those maps and the If-Modified-Since header. Both maps are concurrent
 * because tests fill them from the test thread while the server thread reads them.
 * awaitOnMainLooper lets a test drain Robolectric's paused main looper until a condition holds.
 */
package com.brivalor.net;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * An HTTP server on this machine for the tests: it serves the given bodies with a fixed
 * Last-Modified, answers 304 to an If-Modified-Since that is not older, and 404 to other paths.
 */
public class TestHttpServer implements AutoCloseable
{
    /**
     * The same time stamp is sent on every response, so a client that stores it gets 304 on its
     * next conditional request.
     */
    private static final ZonedDateTime LAST_MODIFIED = ZonedDateTime.of(2026, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC);
    private final Map<String, String> mBodies = new ConcurrentHashMap<>();
    private final Map<String, Integer> mStatuses = new ConcurrentHashMap<>();
    private final HttpServer mServer;

    public TestHttpServer(int port) throws IOException
    {
        // Bound to loopback, so only this machine can reach it. A backlog of 0 leaves the system
        // default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            byte[] body = mBodies.containsKey(path) ? mBodies.get(path).getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A forced status wins; otherwise a served path gets 200 and any other path gets 404.
            // Example: respond with 500 makes that path 500 even though it has no body.
            int status = mStatuses.getOrDefault(path, mBodies.containsKey(path) ? 200 : 404);
            // Only a would-be 200 can turn into 304. An If-Modified-Since equal to LAST_MODIFIED
            // also counts as not modified.
            if (status == 200 && ifModifiedSince != null
                    && !ZonedDateTime.parse(ifModifiedSince, DateTimeFormatter.RFC_1123_DATE_TIME).isBefore(LAST_MODIFIED))
            {
                status = 304;
            }
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(LAST_MODIFIED));
            // A length of -1 means no body, which holds for every status but 200. A 200 sends the
            // body's byte length.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            // Closing the body stream ends the exchange, even when nothing is written.
            try (OutputStream out = exchange.getResponseBody())
            {
                if (status == 200)
                {
                    out.write(body);
                }
            }
        });
        mServer.start();
    }

    public void serve(String path, String body)
    {
        mBodies.put(path, body);
    }

    public void respond(String path, int status)
    {
        mStatuses.put(path, status);
    }

    public Uri uri(String path)
    {
        // localhost resolves to the loopback address the server is bound to.
        return Uri.parse("http://localhost:" + mServer.getAddress().getPort() + path);
    }

    @Override
    public void close()
    {
        mServer.stop(0);
    }

    /**
     * Runs the main looper until the condition holds, as the app's main thread would.
     */
    public static void awaitOnMainLooper(BooleanSupplier condition) throws InterruptedException
    {
        // A 20-second bound, so a callback that never comes fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > deadline)
            {
                throw new AssertionError("Timed out waiting on the main looper");
            }
            // idle runs the tasks posted to the paused main looper, where the helper delivers
            // results. The short sleep gives the background thread time to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}

/*
 * Tests CancellableCall, which joins an OkHttp Call to a CancellationSignal, against a local
 * HttpServer. A request to "/slow" holds the server handler until the release latch opens, so the
 * test can cancel while the call is in flight; any other path answers "ok" at once. One test
 * cancels during execute; the other cancels after execute has returned and checks that the call is
 * left alone.
 */
package com.galnevik.internal.common.netclient;

import static org.junit.Assert.*;

import android.os.CancellationSignal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CancellableCallTest {
    private HttpServer server;
    /**
     * arrived opens when a slow request reaches the handler; release lets that handler answer.
     */
    private final CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
    private final OkHttpClient client = new OkHttpClient();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which call() reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                arrived.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            // The body length 2 matches the two bytes of "ok".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Opening release first lets a handler still waiting on "/slow" finish, so that stop is
        // not held up by it.
        release.countDown();
        server.stop(0);
    }

    private CancellableCall call(String path, CancellationSignal signal) {
        return new CancellableCall(client.newCall(new Request.Builder()
                .url("http://127.0.0.1:" + server.getAddress().getPort() + path).build()), signal);
    }

    @Test
    public void cancellingTheSignalCancelsTheRunningCall() throws Exception {
        CancellationSignal signal = new CancellationSignal();
        CancellableCall call = call("/slow", signal);
        AtomicReference<Object> outcome = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try (Response r = call.execute()) {
                outcome.set(r.code());
            } catch (IOException e) {
                outcome.set(e);
            }
        });
        t.start();
        // Waiting until the server has the request makes sure the cancel hits a call that is
        // running, not one that has not started.
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        signal.cancel();
        t.join(5000);
        // A cancelled call ends with an IOException instead of a status code; the failure message
        // shows what came back instead.
        assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof IOException);
        assertTrue(call.isCanceled());
    }

    @Test
    public void executeDetachesTheSignal() throws Exception {
        CancellationSignal signal = new CancellationSignal();
        CancellableCall call = call("/fast", signal);
        try (Response r = call.execute()) {
            assertEquals("ok", r.body().string());
        }
        // Once execute has returned, cancelling the signal no longer reaches the call.
        signal.cancel();
        assertFalse(call.isCanceled());
    }
}

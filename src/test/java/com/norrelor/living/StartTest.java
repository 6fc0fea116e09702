/*
 * Covers app start and sign-in. Launching MainActivity shows the splash dialog and starts
 * WebService, whose run against the local app server sets the app's auth state and server
 * settings. Failure paths check no network, no server, and a reply that cannot be decrypted.
 * ServerUtils' retry is tested against a throwaway HTTP server built by answering.
 */
package com.norrelor.living;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.norrelor.crashreport.util.ServerUtils;
import com.norrelor.lmkz.service.WebService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {

    @Test
    public void startShowsSplashAndStartsSignIn() {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The launch done by the base class has already queued this service start.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WebService.class.getName(), service.getComponent().getClassName());
        // web_cmd selects the service's command, and the launch passes 100.
        assertEquals(100, service.getIntExtra("web_cmd", 0));
        assertEquals("official", app.channel);
    }

    @Test
    public void startWithoutNetworkFailsAtOnce() {
        // Drains the service start from the first launch, so the null check below sees only what
        // the second launch did.
        shadowOf(app).getNextStartedService();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        // With no network the state fails at once and no service is started.
        assertEquals(MainApplication.AppState.SERVERFAIL, app.getAuthState());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void signInFillsConfigFromServer() throws Exception {
        startServer();
        signIn();
        assertEquals(MainApplication.AppState.AUTHPASS, app.getAuthState());
        // The server hands out a 32-character token; the other fields are taken from the local
        // server's reply.
        assertEquals(32, app.token.length());
        assertEquals("1001", app.execPid);
        assertEquals("2", app.versionCode);
        assertEquals("/files/bundle.zip", app.patUrl);
        assertEquals("18731", app.directPort);
        assertEquals("9774d56d682e549c", app.deviceId);
    }

    @Test
    public void signInWithoutServerFails() {
        // No server was started, so nothing listens on the server port and sign-in ends in
        // SERVERFAIL.
        signIn();
        assertEquals(MainApplication.AppState.SERVERFAIL, app.getAuthState());
    }

    @Test
    public void signInReplyThatDoesNotDecryptLeavesTheAppUnauthorized() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Listens on the app's configured server port and answers every request with a data field
        // the app cannot decrypt.
        HttpServer stranger = answering(Integer.parseInt(app.getString(R.string.server_port)), requests,
                n -> "{\"data\":\"bm90IGVuY3J5cHRlZA==\"}");
        try {
            runService(shadowOf(app).getNextStartedService());
            // The server was reached, so the state is UNAUTH rather than SERVERFAIL, and the token
            // stays empty.
            await(() -> requests.get() == 1 && app.getAuthState() == MainApplication.AppState.UNAUTH);
            assertEquals("", app.token);
        } finally {
            // stop(0) releases the port at once so later tests can bind it.
            stranger.stop(0);
        }
    }

    @Test
    public void sendWithRetryRetriesUntilDataComes() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes any free port. Requests 1 and 2 get {} with no data and request 3 gets
        // data, so sendWithRetry sends exactly three times.
        HttpServer empty = answering(0, requests, n -> n < 3 ? "{}" : "{\"data\":\"ok\"}");
        try {
            String reply = ServerUtils.getInstance().sendWithRetry("127.0.0.1",
                    Integer.toString(empty.getAddress().getPort()), "", "FBSXTRZ01", "x", 0);
            // parseData pulls the data field out of the reply.
            assertEquals("ok", ServerUtils.parseData(reply));
            assertEquals(3, requests.get());
        } finally {
            empty.stop(0);
        }
    }

    /** A server on this machine that answers the n-th request with reply(n). */
    private static HttpServer answering(int port, AtomicInteger requests, IntFunction<String> reply) throws IOException {
        // Binds only to the loopback address; a backlog of 0 leaves the queue length to the
        // system.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // incrementAndGet numbers requests from 1 and shares the count with the test for its
            // assertions.
            byte[] body = reply.apply(requests.incrementAndGet()).getBytes();
            // The exact body length is sent before the body, so the client reads a fixed-length
            // reply.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}

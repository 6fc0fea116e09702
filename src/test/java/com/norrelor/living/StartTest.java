package com.norrelor.living;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norrelor.crashreport.util.ServerUtils;
import com.norrelor.lmkz.service.WebService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {

    @Test
    public void startShowsSplashAndStartsSignIn() {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WebService.class.getName(), service.getComponent().getClassName());
        assertEquals(100, service.getIntExtra("web_cmd", 0));
        assertEquals("official", app.channel);
    }

    @Test
    public void signInFillsConfigFromServer() throws Exception {
        startServer();
        signIn();
        assertEquals(MainApplication.AppState.AUTHPASS, app.getAuthState());
        assertEquals(32, app.token.length());
        assertEquals("1001", app.execPid);
        assertEquals("2", app.versionCode);
        assertEquals("/files/bundle.zip", app.patUrl);
        assertEquals("18731", app.directPort);
        assertEquals("9774d56d682e549c", app.deviceId);
    }

    @Test
    public void signInWithoutServerFails() {
        signIn();
        assertEquals(MainApplication.AppState.SERVERFAIL, app.getAuthState());
    }

    @Test
    public void sendWithRetryRetriesUntilDataComes() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            byte[] body = (requests.incrementAndGet() < 3 ? "{}" : "{\"data\":\"ok\"}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        empty.start();
        try {
            String reply = ServerUtils.getInstance().sendWithRetry("127.0.0.1",
                    Integer.toString(empty.getAddress().getPort()), "", "FBSXTRZ01", "x", 0);
            assertEquals("ok", ServerUtils.parseData(reply));
            assertEquals(3, requests.get());
        } finally {
            empty.stop(0);
        }
    }
}

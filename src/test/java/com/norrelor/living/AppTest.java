package com.norrelor.living;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.Promise;
import com.norrelor.lmkz.service.WebService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import appserver.AppServer;
import jsside.JsSide;
import jsside.Mp3MetadataShadow;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app as Android starts it, with its modules as the React Native stand-in registers them, and
 * the app server stand-in on this machine when a job talks to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Mp3MetadataShadow.class)
public abstract class AppTest {
    protected MainApplication app;
    protected MainActivity activity;
    protected HttpServer server;
    protected File data;

    @Before
    public void startApp() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        JsSide.prepareDevice(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The app server on the port of the app's settings, with a copy of the sample data folder. */
    protected void startServer() throws IOException {
        Path copy = Files.createTempDirectory("appserver");
        for (File file : new File("stubs/server/data").listFiles()) {
            Files.copy(file.toPath(), copy.resolve(file.getName()));
        }
        data = copy.toFile();
        server = AppServer.start(Integer.parseInt(app.getString(R.string.server_port)), data,
                app.getString(R.string.aes_key), new File("src/main/assets/index.android.bundle"));
    }

    /** Runs what MainActivity asked Android to start: WebService with web_cmd 100. */
    protected void signIn() {
        runService(shadowOf(app).getNextStartedService());
        await(() -> app.getAuthState() != MainApplication.AppState.AUTHING
                && app.getAuthState() != MainApplication.AppState.UNAUTH);
    }

    protected static void runService(Intent intent) {
        Robolectric.buildService(WebService.class, intent).create().startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    protected <T> T module(String name) {
        return (T) activity.getReactContext().getNativeModule(name);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", met);
    }

    protected static <T extends View> T find(View view, Class<T> type) {
        return type.cast(JsSide.find(view, type::isInstance));
    }

    /** A promise as the JS side holds it. */
    protected static final class Result implements Promise {
        public Object value;
        public Throwable error;
        public boolean done;

        @Override
        public void resolve(Object value) {
            this.value = value;
            done = true;
        }

        @Override
        public void reject(Throwable throwable) {
            error = throwable;
            done = true;
        }
    }
}

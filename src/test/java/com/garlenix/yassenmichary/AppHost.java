package com.garlenix.yassenmichary;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the tests: builds the app's services, hands their binders to bindService,
 * delivers the intents that the app starts services with, and serves stubs/podcast-host on 127.0.0.1:8765.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, created on first request; every later lookup, bind and
     * started intent for that class goes to it.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private HttpServer server;

    AppHost() {
        // Statics outlive a test: each test starts as a new process would, so earlier tests' screens hear nothing of this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ReflectionHelpers.setStaticField(Audio143688_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(Podcast35200_PlaylistManager.class, "loadedPlaylist", null);
        // Every simulated media source reports a 2000 ms duration with no preparation delay, which
        // the tests' 2 s tracks and 0:02 totals rely on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The binder is taken once here, so a later bindService on an intent with one of these
        // actions connects to this very service.
        bind(AudioService.class, "com.garlenix.yassenmichary.audio.action.START", "com.garlenix.yassenmichary.audio.action.PLAY");
        bind(AudioCacheService.class, "com.garlenix.yassenmichary.AudioCache.action.START");
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    private void bind(Class<? extends Service> type, String... actions) {
        IBinder binder = service(type).onBind(null);
        for (String action : actions)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), binder);
    }

    /** Delivers the started-service intents and runs the main looper until nothing is left to do now. */
    @SuppressWarnings("unchecked")
    void run() {
        // At most 20 rounds, so a service that keeps starting services cannot hang a test; intents
        // still queued after that wait for the next run().
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Taking the intent removes it from the queue, so each started intent is delivered
            // once.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            try {
                // The component's class name picks the service, and every intent is delivered with
                // flags 0 and start id 1.
                service((Class<Service>) Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app until the condition holds, for ten seconds at the most. */
    void await(String what, BooleanSupplier condition) {
        // Wall-clock time, not the looper clock, because downloads run on real threads against
        // real sockets.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.getAsBoolean())
                return;
            // The condition is checked before the deadline, so a condition that holds on the last
            // round still passes.
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Serves stubs/podcast-host as static files on 127.0.0.1:8765, as the README's http.server command does. */
    void servePodcastHost() throws Exception {
        File root = new File("stubs/podcast-host");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under the root, for example /episode1.wav to
            // stubs/podcast-host/episode1.wav; anything that is not a regular file gets a 404 with
            // no body.
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Files ending in .xml go out as RSS feeds and every other file as WAV audio, with
                // the length declared before the bytes are written.
                exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".xml") ? "application/rss+xml" : "audio/x-wav");
                exchange.sendResponseHeaders(200, file.length());
                exchange.getResponseBody().write(Files.readAllBytes(file.toPath()));
            }
            exchange.close();
        });
        server.start();
    }

    void stopPodcastHost() {
        // Clearing the field afterwards makes a second call do nothing.
        if (server != null)
            server.stop(0);
        server = null;
    }
}

package com.zenvonix;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Process;

import com.zenvonix.provider.FavoriteProvider;
import com.zenvonix.provider.LocalMusicProvider;
import com.zenvonix.provider.MusicDbHelper;
import com.zenvonix.provider.PlaylistTable;
import com.zenvonix.provider.UserRecordHelper;
import com.zenvonix.service.MediaService;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.CrashTimeStore;
import com.zenvonix.stubserver.StubServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the content server stand-in runs on the port of R.string.server_url, and
 * the media service is created and handed to bindService as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;
    protected Application app;
    protected MediaService mediaService;

    @Before
    public void startHost() throws Exception {
        // Each test is a fresh start of the app: the singletons of the last test's process go.
        for (Class<?> c : new Class<?>[] {MusicDbHelper.class, LocalMusicProvider.class, PlaylistTable.class,
                FavoriteProvider.class, UserRecordHelper.class, CrashTimeStore.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field session = AdConfig.class.getDeclaredField("appContext");
        session.setAccessible(true);
        session.set(null, null);
        MusicPlayer.service = null;
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(8765);
        mediaService = Robolectric.setupService(MediaService.class);
        IBinder binder = mediaService.onBind(new Intent(app, MediaService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), binder);
        // Every track the stand-in serves plays for a minute.
        for (int id = 1; id <= 40; id++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/audio/" + id + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** The stand-in's seed data, to change and hand to restartWith. */
    protected static JsonObject seed() throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Starts the stand-in again on the given data; gives the path of the seed file written. */
    protected String restartWith(JsonObject data) throws IOException {
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        restart(file.getPath());
        return file.getPath();
    }

    /** Starts the stopped stand-in on the seed file at path. */
    protected void restart(String path) throws IOException {
        System.setProperty("stubserver.seed", path);
        try {
            server = StubServer.start(8765);
        } finally {
            System.clearProperty("stubserver.seed");
        }
    }

    /**
     * Takes the steps while every call gets an error reply (an object with no content), then starts
     * the stand-in again; the app must still run then.
     */
    protected void assertErrorRepliesCrashNothing(Runnable steps) throws Exception {
        server.stop();
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        bare.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        bare.start();
        try {
            steps.run();
            // A crash would end the process after the crash handler's one second.
            Thread.sleep(1500);
            settle();
        } finally {
            bare.stop(0);
            server = StubServer.start(8765);
        }
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    protected NetworkInfo online;

    /** Takes the network away; online() gives it back. */
    protected void offline() {
        online = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    protected void online() {
        shadowOf(connectivity()).setActiveNetworkInfo(online != null ? online
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Runs the main looper and the background tasks until both are quiet. */
    protected void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return c.get();
    }
}

/*
 * Tests AudioCacheService under Robolectric against a local HTTP server on a free port. Each test
 * starts work through onStartCommand or the bound AudioCacheApi, takes the service intents the
 * shadow application records with next(), and runs them on the test thread with run(). This lets
 * the downloader, loader, saver and updater act at points the test chooses. Results are checked
 * through the service's getters and through the broadcasts that the receiver registered in setUp
 * collects in got, in arrival order.
 */
package com.drasavia.remixviral;

import static com.drasavia.remixviral.AudioCacheService.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of the service's broadcast actions; setUp listens for the ones named after it.
     */
    static final String B = "com.drasavia.remixviral.AudioCache.broadcast.";
    Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    /**
     * The slow handler counts this down once it has sent a chunk, which lets cancel() know the
     * transfer is under way.
     */
    CountDownLatch sent = new CountDownLatch(1);
    AudioCacheService svc;
    AudioCacheApi api;
    List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // "/h..." answers text/html, "/s..." sends 3000 bytes of 1 MB every 20 ms for 5 s, anything else 3000 bytes
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            boolean slow = p.startsWith("/s");
            x.getResponseHeaders().set("Content-Type", p.startsWith("/h") ? "text/html" : "audio/mpeg");
            // Slow paths declare 1 << 20 bytes but write 250 chunks of 3000, 750,000 bytes in all.
            x.sendResponseHeaders(200, slow ? 1 << 20 : 3000);
            try (OutputStream o = x.getResponseBody()) {
                // The body runs 250 times for slow paths and once otherwise, since n-- > 0 tests
                // before it decrements.
                for (int n = slow ? 250 : 1; n-- > 0; ) {
                    o.write(new byte[3000]);
                    o.flush();
                    if (slow) {
                        sent.countDown();
                        Thread.sleep(20);
                    }
                }
            } catch (Exception e) {
            }
        });
        server.start();
        // The manager is a process-wide singleton: drop the one of earlier tests with its receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter f = new IntentFilter();
        // FileDownloader's broadcasts carry CATEGORY_DEFAULT, and a filter only matches intents
        // whose categories it all lists.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE STATUS_CHANGE ERROR LOADED SAVED DELETED".split(" "))
            f.addAction(B + a);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, f);
        // The service is created without being started; getService hands back the service itself,
        // so api and svc are the same object.
        svc = Robolectric.buildService(AudioCacheService.class).create().get();
        api = ((ServiceBinder<AudioCacheService>) svc.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    String url(String p) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + p;
    }

    void idle() {
        // Runs the messages waiting on the paused main looper, which is where local broadcasts are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 s, running the main looper between polls, for work
     * that finishes off the main thread; fails if the condition never holds.
     */
    void until(BooleanSupplier b) throws Exception {
        for (int n = 0; n < 250 && !b.getAsBoolean(); n++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(b.getAsBoolean());
    }

    /**
     * The latest collected broadcast of that action, or null.
     */
    Intent last(String a) {
        Intent r = null;
        for (Intent i : got)
            if (i.getAction().equals(B + a))
                r = i;
        return r;
    }

    void start(String action, String extra, String value) {
        svc.onStartCommand(new Intent(action).putExtra(extra, value), 0, 1);
        idle();
    }

    /** The next service started of class c, skipping others. */
    Intent next(Class<?> c) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null && !i.getComponent().getClassName().equals(c.getName()))
            ;
        return i;
    }

    /** Runs the IntentService that i starts as the host does, on this thread. */
    Service run(Intent i) throws Exception {
        // Calls the protected onHandleIntent by reflection, so the work runs synchronously on this
        // thread instead of on the IntentService worker; idle() then delivers what it broadcast.
        Class<?> c = Class.forName(i.getComponent().getClassName());
        Service s = (Service) Robolectric.buildService((Class) c, i).create().get();
        Method m = c.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(s, i);
        idle();
        return s;
    }

    String download(String path) throws Exception {
        // Queues the download through the service, then runs the FileDownloader request that was
        // started; the returned address is the cache key.
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, url(path));
        run(next(FileDownloader.class));
        return url(path);
    }

    @Test
    public void download() throws Exception {
        List<Integer> progress = new ArrayList<>();
        IntentFilter f = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Records the notification's progress as each progress broadcast arrives.
                progress.add(shadowOf(nm).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, f);
        String key = download("/a");
        assertEquals(3000, new File(svc.getCachedPath(key)).length());
        assertEquals(svc.getCachedPath(key), last("DOWNLOADED").getStringExtra(EXTRA_TO_PATH));
        assertTrue(got.indexOf(last("DOWNLOADING")) < got.indexOf(last("DOWNLOADED")));
        List<String> states = new ArrayList<>();
        for (Intent i : got)
            if (i.getAction().equals(BROADCAST_STATUS_CHANGE))
                states.add(i.getStringExtra(EXTRA_STATUS));
        // One download passes through exactly these statuses, in this order.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
        assertTrue(svc.isCached(key));
        // The notification's progress, counted in bytes, reached the full 3000.
        assertTrue(progress.contains(3000));
        assertTrue(shadowOf(svc).isForegroundStopped());

        // A second request for a cached address is answered with ALREADY_IN_CACHE and starts no
        // downloader.
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, key);
        assertEquals(key, last("ALREADY_IN_CACHE").getStringExtra(EXTRA_FROM_URI));
        assertNull(shadowOf(app).getNextStartedService());

        // The text/html reply ends the download as an error whose message names the refused type.
        String html = download("/h");
        assertTrue(last("ERROR").getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.State.ERROR, svc.getCacheItem(html).getStatus());

        // With no active network, download() returns false, starts nothing and leaves the service
        // out of the foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(svc.download(url("/b"), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void cancel() throws Exception {
        String key = url("/s");
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, key);
        Intent request = next(FileDownloader.class);
        FileDownloader d = Robolectric.buildService(FileDownloader.class, request).create().get();
        // The downloader runs on its own thread, as it would on the IntentService worker, so the
        // cancel can reach it mid-transfer.
        Thread t = new Thread(() -> d.onHandleIntent(request));
        t.start();
        assertTrue(sent.await(5, SECONDS));
        // cancelDownload starts a FileDownloader cancel intent; handing it to the running
        // instance's onStartCommand is what disconnects the connection.
        svc.cancelDownload(key);
        d.onStartCommand(next(FileDownloader.class), 0, 2);
        // The server would keep writing for about 5 s, so the thread ending within 2 s shows that
        // the disconnect stopped the read.
        t.join(2000);
        assertFalse(t.isAlive());
        idle();
        assertEquals(CacheItem.State.CANCELLED, svc.getCacheItem(key).getStatus());
        // Neither the partial file nor the final file is left behind.
        assertFalse(new File(svc.getPartialPath(key)).exists());
        assertFalse(new File(svc.getCachedPath(key)).exists());
    }

    @Test
    public void delete() throws Exception {
        String key = download("/a");
        start(ACTION_DELETE, EXTRA_FROM_URI, key);
        // The delete runs off the main thread, so the test polls for DELETED.
        until(() -> last("DELETED") != null);
        assertFalse(new File(svc.getCachedPath(key)).exists());
        assertFalse(svc.isCached(key));

        String gone = download("/b");
        new File(svc.getCachedPath(gone)).delete();
        got.clear();
        // An entry whose file is already gone is dropped from the cache at once, and no DELETED
        // follows even after a background delete has had time to report.
        start(ACTION_DELETE, EXTRA_FROM_URI, gone);
        assertFalse(svc.isCached(gone));
        Thread.sleep(50);
        idle();
        assertNull(last("DELETED"));
    }

    @Test
    public void eviction() throws Exception {
        // With this map selected, adding k2 evicts the downloaded entry, whose file is deleted and
        // reported by DELETED.
        AudioCacheService.putCache("evict.cache", new AudioCacheMap(1, null));
        api.selectCache("evict.cache");
        String key = download("/a");
        api.setStatus("k2", CacheItem.State.READY);
        until(() -> last("DELETED") != null);
        assertEquals(key, last("DELETED").getStringExtra(EXTRA_FROM_URI));
        assertFalse(new File(svc.getCachedPath(key)).exists());

        File dir = new File(svc.getCachedPath("k2"));
        // A non-empty folder at k2's cache path can't be deleted, so evicting it for k3 ends in an
        // unable_to_delete_file ERROR.
        new File(dir, "x").mkdirs();
        api.setStatus("k3", CacheItem.State.READY);
        until(() -> last("ERROR") != null);
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()),
                last("ERROR").getStringExtra(EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void binding() throws Exception {
        String key = url("/a");
        // queueDownload marks the item QUEUED at once; the file is cached only after the
        // downloader runs.
        assertTrue(api.queueDownload(key));
        assertEquals(CacheItem.State.QUEUED, api.getCacheItem(key).getStatus());
        assertFalse(api.isCached(key));
        run(next(FileDownloader.class));
        assertTrue(api.isCached(key));
        assertEquals(CacheItem.State.DOWNLOADED, api.getCacheItem(key).getStatus());
    }

    @Test
    public void saveAndLoad() throws Exception {
        api.selectCache("s.cache");
        run(next(AudioCacheLoader.class));
        svc.setItemFlag("k", true);
        api.setStatus("k", CacheItem.State.DOWNLOADED);
        // An empty filename saves under the selected cache's name, as SAVED shows.
        start(ACTION_SAVE_CACHE, EXTRA_FILENAME, "");
        run(next(AudioCacheSaver.class));
        assertEquals("s.cache", last("SAVED").getStringExtra(EXTRA_FILENAME));
        // Nothing changed since the save, so ONLY_IF_CHANGED starts no saver.
        svc.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true), 0, 1);
        assertNull(shadowOf(app).getNextStartedService());

        // With the held map for s.cache cleared and k's flag reset, only reading the file can make
        // k cached again.
        AudioCacheService.putCache("s.cache", null);
        svc.setItemFlag("k", false);
        start(ACTION_LOAD_CACHE, EXTRA_FILENAME, "");
        run(next(AudioCacheLoader.class));
        assertEquals("s.cache", last("LOADED").getStringExtra(EXTRA_FILENAME));
        assertTrue(api.isCached("k"));

        got.clear();
        // Loading a file that doesn't exist yields ERROR.
        start(ACTION_LOAD_CACHE, EXTRA_FILENAME, "none.cache");
        run(next(AudioCacheLoader.class));
        assertNotNull(last("ERROR"));
    }

    @Test
    public void select() throws Exception {
        api.setStatus("k", CacheItem.State.DOWNLOADED);
        api.selectCache("a.cache");
        run(next(AudioCacheLoader.class));
        // The item set before selecting a.cache is still DOWNLOADED after a.cache's load.
        assertEquals(CacheItem.State.DOWNLOADED, api.getCacheItem("k").getStatus());

        // Switching to b.cache starts a saver for a.cache before a loader for b.cache, and
        // b.cache's load leaves k READY.
        api.selectCache("b.cache");
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals("a.cache", saver.getStringExtra(EXTRA_FILENAME));
        Intent loader = next(AudioCacheLoader.class);
        assertEquals("b.cache", loader.getStringExtra(EXTRA_FILENAME));
        run(saver);
        assertEquals("a.cache", last("SAVED").getStringExtra(EXTRA_FILENAME));
        run(loader);
        assertEquals(CacheItem.State.READY, api.getCacheItem("k").getStatus());
    }

    @Test
    public void mergeAndDelete() throws Exception {
        AudioCacheMap other = new AudioCacheMap(9, null);
        other.setCached("j", true);
        other.save(app.getFileStreamPath("m.cache"));
        // mergeAndDelete loads m.cache into the current cache and then deletes the file; a second
        // call for the now missing file starts nothing.
        svc.mergeAndDelete("m.cache");
        run(next(AudioCacheLoader.class));
        assertTrue(api.isCached("j"));
        until(() -> !app.getFileStreamPath("m.cache").exists());
        svc.mergeAndDelete("m.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherFile() throws Exception {
        api.selectCache("u1.cache");
        String key = url("/a");
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, key);
        Intent request = next(FileDownloader.class);
        api.selectCache("u2.cache");
        // A download that ends after the selected cache changed is not announced by the downloader
        // run; an AudioCacheUpdater run then sends DOWNLOADED.
        run(request);
        assertNull(last("DOWNLOADED"));
        run(next(AudioCacheUpdater.class));
        assertEquals(key, last("DOWNLOADED").getStringExtra(EXTRA_FROM_URI));

        // Clearing the held map forces u1.cache to be read from its file, which must now list the
        // key as cached.
        AudioCacheService.putCache("u1.cache", null);
        api.selectCache("u1.cache");
        run(next(AudioCacheLoader.class));
        assertTrue(api.isCached(key));
    }
}

/*
 * Drives AudioCacheService directly against a local HTTP server and records every AudioCache
 * broadcast in order. The tests check downloading, cancelling, deleting, saving, loading,
 * switching and preloading cache files, and the bound API, including what happens with no network
 * and with failed deletes. A latch lets a test hold a request inside the server, so the test can
 * act while that download is still running.
 */
package com.brasafen.adaehisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The audio cache's work through AudioCacheService as the app runs it, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * B is the prefix of the AudioCache broadcast actions, and X is the prefix of the extra keys.
     */
    private static final String B = "com.brasafen.adaehisongs.AudioCache.broadcast.", X = "com.brasafen.adaehisongs.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The broadcasts come in on the main looper and are appended in the order they arrive, which
     * last() and the order checks rely on.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    /**
     * reached opens on the first request the server receives, and hold keeps each request waiting.
     * hold starts at 0, so requests are answered at once unless a test replaces it.
     */
    private final CountDownLatch reached = new CountDownLatch(1);
    private CountDownLatch hold = new CountDownLatch(0);
    private HttpServer server;
    private AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        // Serves 10000 bytes of audio, or of html for a .html path, once hold is released.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's own thread, so blocking it in hold.await does not block
        // the main looper.
        server.createContext("/", x -> {
            reached.countDown();
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            x.getResponseHeaders().set("Content-Type", x.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/mpeg");
            // The declared length matches the 10000 bytes written, so the client sees a known
            // total size.
            x.sendResponseHeaders(200, 10000);
            x.getResponseBody().write(new byte[10000]);
            x.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Only these seven actions are recorded.
        for (String a : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(B + a);
        }
        // An intent with a category matches a filter only when the filter lists that category, so
        // DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        svc = StartApp.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager's instance outlives the test, and so would the receivers.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releasing hold after the service is destroyed frees any handler still waiting, so
        // server.stop can finish.
        svc.onDestroy();
        hold.countDown();
        server.stop(0);
    }

    /**
     * The server is bound to port 0, so the real port is read back from it.
     */
    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The last AudioCache broadcast of the event, or null. */
    private Intent last(String event) {
        for (int i = got.size() - 1; i >= 0; i--) {
            if (got.get(i).getAction().equals(B + event)) {
                return got.get(i);
            }
        }
        return null;
    }

    /** Idles the main looper until done, for work on other threads (FileDeleteTask). */
    private boolean await(BooleanSupplier done) throws InterruptedException {
        // The loop tries at most 500 times, with 10 ms sleeps, which is about five seconds, before
        // it gives up.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    private AudioCacheMap readCacheFile(String name) throws Exception {
        return AudioCacheMap.fromJson(new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()), "UTF-8"), 9);
    }

    /** Registers a cache file's map holding each key downloaded at the path after it, and selects it. */
    private void select(String filename, int capacity, String... keysAndPaths) {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = 0; i < keysAndPaths.length; i += 2) {
            // Arguments come in key and path pairs; an odd count would throw at keysAndPaths[i +
            // 1].
            map.setPath(keysAndPaths[i], keysAndPaths[i + 1]);
            map.setDownloaded(keysAndPaths[i], true);
        }
        AudioCacheService.putCache(filename, map);
        svc.selectCache(filename);
    }

    private PendingIntent autoplay() {
        // The test checks for the "autoplay" action among the app's broadcast intents, which shows
        // that the pending intent was sent.
        return PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadsWithProgressThenAutoplaysAndFindsItInTheCache() throws Exception {
        svc.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(X + "FROM_URI", url("a.mp3"))
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay()), 0, 1);
        // Starting a download puts the service in the foreground with the download notification.
        assertEquals(R.id.audio_download_notification, shadowOf(svc).getLastForegroundNotificationId());
        StartApp.runStartedServices();
        String path = svc.getCachedPath(url("a.mp3"));
        assertEquals(path, last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(svc.isDownloaded(url("a.mp3")));
        assertEquals(10000, new File(path).length());
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // A second download of a cached URI returns true and is answered with ALREADY_IN_CACHE for
        // the same path, once the looper has delivered it.
        assertTrue(svc.download(url("a.mp3")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningAndTheQueuedDownload() throws Exception {
        // A hold count of 1 keeps b's request waiting in the server, so b is in progress and c
        // still queued when the cancels arrive.
        hold = new CountDownLatch(1);
        svc.download(url("b.mp3"));
        svc.download(url("c.mp3"));
        StartApp.deliverStartedServices();
        // Waits until b's request has actually reached the server before cancelling.
        assertTrue(reached.await(5, TimeUnit.SECONDS));
        svc.cancelDownload(url("b.mp3"));
        svc.cancelDownload(url("c.mp3"));
        StartApp.deliverStartedServices();
        // Releasing hold lets b's body arrive only after both cancels have been delivered.
        hold.countDown();
        StartApp.runStartedServices();
        for (String name : new String[]{"b.mp3", "c.mp3"}) {
            assertEquals(CacheItem.State.CANCELLED, svc.getCacheItem(url(name)).state);
            // A cancelled download must leave no file behind, whether it was running or still
            // queued.
            assertFalse(new File(svc.getCachedPath(url(name))).exists());
        }
    }

    @Test
    public void downloadErrors() throws Exception {
        // A .html path is served as text/html, and the asserts expect an ERROR state with that
        // type named in the FILE extra.
        svc.download(url("page.html"));
        StartApp.runStartedServices();
        assertEquals(CacheItem.State.ERROR, svc.getCacheItem(url("page.html")).state);
        assertTrue(last("ERROR").getStringExtra(X + "FILE").contains("text/html"));
        // With no active network, download is expected to return false and to leave the
        // foreground.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(svc.download(url("a.mp3")));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void deletesACachedTrackOnlyWithNetwork() throws Exception {
        File f = new File(app.getCacheDir(), "d.mp3"), dir = new File(app.getCacheDir(), "g");
        // f is an empty file, and dir holds a file x, so File.delete on dir returns false.
        assertTrue(f.createNewFile() && new File(dir, "x").mkdirs());
        select("d3", 9, "d", f.getPath(), "g", dir.getPath());
        svc.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(X + "FROM_URI", "d"), 0, 1);
        // The delete finishes off the main thread, so the test idles the looper until DELETED
        // arrives.
        assertTrue(await(() -> last("DELETED") != null));
        assertFalse(f.exists());
        assertFalse(svc.isDownloaded("d"));
        // A folder with a file in it cannot be deleted.
        assertTrue(svc.deleteFile("g"));
        assertTrue(await(() -> last("ERROR") != null));
        // The error message names the folder's path, and the item stays downloaded.
        assertEquals("Unable to delete the file " + dir + ".", last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(svc.isDownloaded("g"));
        svc.setItemKeep("d", true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // A kept item with no network is not deleted: deleteFile returns false and the item stays
        // downloaded.
        assertFalse(svc.deleteFile("d"));
        assertTrue(svc.isDownloaded("d"));
    }

    @Test
    public void savesTheCacheAndLoadsItBackAfterTheSave() throws Exception {
        svc.selectCache("c4");
        StartApp.runStartedServices();
        svc.setItemStateAndSize("k", 5, CacheItem.State.READY);
        // Keeps the map instance so the test can check that the load replaces it.
        AudioCacheMap before = AudioCacheService.getCache("c4");
        svc.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        svc.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE), 0, 2);
        // The load waits for the save.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        // Runs the save and then the load, in the order they were started.
        StartApp.runStartedServices();
        assertTrue(got.indexOf(last("SAVED")) < got.indexOf(last("LOADED")));
        // The file on disk holds k with size 5, and the freshly loaded map keeps that size.
        assertEquals(5, readCacheFile("c4").getItem("k").size);
        assertNotSame(before, AudioCacheService.getCache("c4"));
        assertEquals(5, svc.getCacheItem("k").size);
    }

    @Test
    public void selectingAnotherCacheSavesTheOldOne() throws Exception {
        svc.selectCache("a5");
        StartApp.runStartedServices();
        svc.setItemState("k", CacheItem.State.QUEUED);
        // Switching to b5 is expected to write a5 out with k still QUEUED and to drop k from the
        // current items.
        svc.selectCache("b5");
        StartApp.runStartedServices();
        assertFalse(svc.containsItem("k"));
        assertEquals(CacheItem.State.QUEUED, readCacheFile("a5").getState("k"));
        svc.selectCache("a5");
        // Selecting a5 again brings k back.
        assertTrue(svc.containsItem("k"));
    }

    @Test
    public void preloadMergesAndDeletesAFileAndRemembersAMissingOne() throws Exception {
        File f = app.getFileStreamPath("o6");
        // o6 holds a cache with one item, o, while the current cache already has k.
        Files.write(f.toPath(), "[{\"key\":\"o\"}]".getBytes("UTF-8"));
        svc.setItemState("k", CacheItem.State.QUEUED);
        svc.preloadCache("o6");
        svc.preloadCache("m6");
        StartApp.runStartedServices();
        assertEquals("o6", last("LOADED").getStringExtra(X + "FILENAME"));
        // The preload merges o into the current items and keeps k.
        assertTrue(svc.containsItem("o") && svc.containsItem("k"));
        assertTrue(await(() -> !f.exists()));
        svc.preloadCache("o6");
        svc.preloadCache("m6");
        // Preloading the same two names again starts no service, neither for the merged file nor
        // for the missing one.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoItAndAutoplays() throws Exception {
        svc.selectCache("a7");
        StartApp.runStartedServices();
        svc.downloadFile(url("e.mp3"), false, true, autoplay());
        svc.download(url("p.html"));
        // The switch to b7 happens before the queued downloads run, so they finish for a7 rather
        // than for the selected file.
        svc.selectCache("b7");
        StartApp.runStartedServices();
        assertFalse(svc.containsItem(url("e.mp3")));
        // The download is recorded in a7's file and not in the current items.
        assertTrue(readCacheFile("a7").isDownloaded(url("e.mp3")));
        assertEquals(url("e.mp3"), last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The download that failed after the switch is counted as finished too.
        assertTrue(got.stream().anyMatch(i -> String.valueOf(i.getStringExtra(X + "FILE")).contains("text/html")));
        // With both downloads done, one good and one failed, the service leaves the foreground.
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void boundApiReadsAndSetsItemsAndEvictionDeletesFiles() throws Exception {
        File f = new File(app.getCacheDir(), "f.mp3"), dir = new File(app.getCacheDir(), "dir");
        assertTrue(new File(dir, "x").mkdirs() && f.createNewFile());
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) svc.onBind(new Intent())).getService();
        // Past its capacity of 2 the map evicts; a folder with a file in it cannot be deleted.
        select("e8", 2, "u2", dir.getPath(), "u1", f.getPath());
        assertTrue(api.containsItem("u1") && api.isDownloaded("u2"));
        assertEquals(f.getPath(), api.getCachedPath("u1"));
        // The key is found from the cached file's name.
        assertEquals("u1", api.getItemKey("f.mp3"));
        assertTrue(api.getCacheItem("u2").downloaded);
        assertEquals(new File(app.getCacheDir(), "audio").getPath(), api.getCacheDirectory());
        api.setItemStateAndSize("u3", 3, CacheItem.State.QUEUED);
        // LocalBroadcastManager posts its broadcasts to the main looper, so STATUS_CHANGE only
        // arrives after an idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("QUEUED", last("STATUS_CHANGE").getStringExtra(X + "STATUS"));
        assertEquals(3, api.getCacheItem("u3").size);
        api.setItemKeep("u4", true);
        shadowOf(Looper.getMainLooper()).idle();
        // Adding u3 and then u4 pushes the map past its capacity of 2; the asserts expect u1's
        // file to be deleted and the folder's delete to fail with an error.
        assertEquals("u1", last("DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(f.exists());
        assertEquals("Unable to delete the file " + dir + ".", last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }
}

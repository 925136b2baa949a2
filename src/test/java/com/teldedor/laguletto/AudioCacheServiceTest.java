package com.teldedor.laguletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService started and bound as Android would, downloading from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Intents are built from these prefixes plus a suffix, so start("DOWNLOAD", "FROM_URI", uri)
     * sends action ACTION + "DOWNLOAD" with the extra EXTRA + "FROM_URI".
     */
    private static final String ACTION = "com.teldedor.laguletto.AudioCache.action.";
    private static final String BROADCAST = "com.teldedor.laguletto.AudioCache.broadcast.";
    private static final String EXTRA = "com.teldedor.laguletto.extra.";
    /**
     * This broadcast comes under the AudioCacheLoader prefix rather than BROADCAST, so it is
     * counted under its whole name.
     */
    private static final String NOT_FOUND = "com.teldedor.laguletto.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    /**
     * This is the exact body length of /song.mp3, which the first test compares with the cached
     * file's length.
     */
    private static final int SONG_SIZE = 40000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single host serves the whole test, and its services map keeps one service instance across
     * every start call.
     */
    private final AndroidHost host = new AndroidHost();
    private HttpServer server;
    private AudioCacheService service;
    /**
     * The list is filled on the main looper as broadcasts arrive, so counts only grow while
     * host.await runs the looper.
     */
    private List<Intent> events;

    @Before
    public void setUp() throws IOException {
        // Port 0 makes the system choose a free port, and url reads the chosen port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The response declares exactly SONG_SIZE bytes and writes them as zeros.
            exchange.sendResponseHeaders(200, SONG_SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SONG_SIZE]);
            }
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Length 0 means a body with no declared length. The text/html type is what
            // htmlAnswerEndsInErrorWithNoFileLeft expects to end in ERROR.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<html>Not found</html>".getBytes());
            }
        });
        // 100 pieces, 50 ms apart: stops when the client goes, and within 5 s in any case.
        server.createContext("/slow.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // The response declares 100 * 1000 = 100000 bytes, so the body stays unfinished until
            // the loop below ends.
            exchange.sendResponseHeaders(200, 100 * 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    // Each piece is flushed and then held for 50 ms, so the whole body takes about
                    // 100 × 50 ms = 5 s. That leaves time for cancelStopsASlowDownload to see
                    // DOWNLOADING before it cancels.
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // The client has gone.
            }
        });
        server.start();
        for (String name : new String[] {"songs", "other", "old", "first", "second", "fresh"}) {
            // A null registration drops whatever cache the static registry holds under that name.
            // Each test therefore begins with none of these caches loaded.
            AudioCacheService.registerCache(name, null);
        }
        // The receiver is registered before the service starts, so broadcasts caused by START are
        // caught too.
        events = host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ERROR",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "SAVED",
                BROADCAST + "LOADED", NOT_FOUND);
        Intent start = new Intent(ACTION + "START", null, app, AudioCacheService.class);
        // The START intent both creates the service through host.start and is passed to onBind.
        // The cast is unchecked because LocalBinder's type parameter is erased at run time.
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder =
                (LocalBinder<AudioCacheService>) host.start(start).onBind(start);
        service = binder.getService();
    }

    @After
    public void tearDown() {
        // The services are destroyed before the server stops. stop(0) does not wait for exchanges
        // still writing, such as /slow.ogg.
        host.finish();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String extra, String value) {
        host.start(new Intent(ACTION + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value));
    }

    /**
     * Only events with exactly this action are counted. The list never shrinks, so callers compare
     * with an earlier count rather than with zero.
     */
    private int count(String action) {
        int count = 0;
        for (Intent event : events) {
            count += event.getAction().equals(action) ? 1 : 0;
        }
        return count;
    }

    /**
     * Runs until the broadcast comes, once more than it had come before the action.
     */
    private void awaitNext(String event, Runnable action) {
        // The count is read before the action runs, because the action may send the broadcast at
        // once. For example, with one SAVED already seen, this waits for a second.
        int before = count(BROADCAST + event);
        action.run();
        host.await(() -> count(BROADCAST + event) > before);
    }

    /**
     * Makes a cache file that is not saved yet current, once its load has found nothing.
     */
    private void selectNewFile(String name) {
        // setCurrentFile loads the named cache file. A name never saved ends in NOT_FOUND, which
        // marks the switch as done.
        int before = count(NOT_FOUND);
        service.setCurrentFile(name);
        host.await(() -> count(NOT_FOUND) > before);
    }

    /**
     * Returns the full URI, which is the key the service files the item under.
     */
    private String download(String path) {
        String uri = url(path);
        start("DOWNLOAD", "FROM_URI", uri);
        return uri;
    }

    @Test
    public void downloadsAudioOnceAndThenFindsItInTheCache() {
        selectNewFile("songs");
        String uri = url("/song.mp3");
        // The wait is for SAVED; by then one DOWNLOADED has come, as the next assertion checks.
        awaitNext("SAVED", () -> {
            start("DOWNLOAD", "FROM_URI", uri);
            // This is checked right after the start, while the download still runs in the
            // foreground.
            assertFalse(shadowOf(service).isForegroundStopped());
        });
        assertEquals(1, count(BROADCAST + "DOWNLOADED"));
        assertEquals(SONG_SIZE, new File(service.getItemPath(uri)).length());
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        // Foreground is left once no download is running.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second DOWNLOAD of a cached URI answers ALREADY_IN_CACHE. It neither re-enters the
        // foreground nor queues another service start.
        awaitNext("ALREADY_IN_CACHE", () -> start("DOWNLOAD", "FROM_URI", uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadBeforeAnyFileIsChosenStaysCachedInTheFirstFile() {
        String uri = url("/song.mp3");
        // Here no file has been made current before the download. The item must still be cached,
        // under the same path, after a new file becomes current.
        awaitNext("DOWNLOADED", () -> start("DOWNLOAD", "FROM_URI", uri));
        String path = service.getItemPath(uri);
        selectNewFile("fresh");
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getItemPath(uri));
    }

    @Test
    public void htmlAnswerEndsInErrorWithNoFileLeft() {
        selectNewFile("songs");
        String uri = download("/page.html");
        host.await(() -> service.getItem(uri).state == CacheItem.CacheState.ERROR);
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void cancelStopsASlowDownload() {
        selectNewFile("songs");
        String uri = download("/slow.ogg");
        // Cancelling waits for DOWNLOADING, so the slow body is already being read when the cancel
        // comes.
        host.await(() -> service.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(uri);
        host.await(() -> service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteItemRemovesTheFile() {
        selectNewFile("songs");
        String uri = download("/song.mp3");
        host.await(() -> service.isCached(uri));
        String path = service.getItemPath(uri);
        // deleteItem returns true and sends DELETED. The item stays in the map, back in state
        // READY.
        awaitNext("DELETED", () -> assertTrue(service.deleteItem(uri)));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void savedCacheLoadsBackWhenMadeCurrent() {
        selectNewFile("songs");
        // Items can be set directly, without a download; 1234 is the size checked after the
        // reload.
        service.setItemSizeAndState("http://example.org/a.ogg", 1234, CacheItem.CacheState.READY);
        // An empty FILENAME saves the current file, songs, as the next assertion checks on disk.
        awaitNext("SAVED", () -> start("SAVE_CACHE", "FILENAME", ""));
        assertTrue(app.getFileStreamPath("songs").exists());

        // Switching to another file saves the old one first, so SAVED arrives while selectNewFile
        // waits for NOT_FOUND on other.
        awaitNext("SAVED", () -> selectNewFile("other"));
        // Forgotten, as by a new process.
        AudioCacheService.registerCache("songs", null);
        // Loading completes after setCurrentFile returns. Right after the call the item is absent,
        // and it is present once LOADED comes.
        awaitNext("LOADED", () -> {
            service.setCurrentFile("songs");
            assertFalse(service.hasItem("http://example.org/a.ogg"));
        });
        assertEquals(1234, service.getItem("http://example.org/a.ogg").size);
    }

    @Test
    public void changeMadeWhileSavingIsSavedAgain() throws InterruptedException {
        selectNewFile("songs");
        // The save is started, and after 5 ms an item changes while that save may still be
        // running.
        start("SAVE_CACHE", "FILENAME", "");
        Thread.sleep(5);
        service.setItemState("http://example.org/b.ogg", CacheItem.CacheState.QUEUED);
        host.await(() -> count(BROADCAST + "SAVED") > 0);
        // With ONLY_IF_CHANGED the service saves only if something changed since the last save.
        // The QUEUED item set during the first save must count as such a change, so a further
        // SAVED is awaited.
        awaitNext("SAVED", () -> host.start(new Intent(ACTION + "SAVE_CACHE", null, app,
                AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true)));
    }

    @Test
    public void preloadMergesAnotherCacheAndDeletesItsFile() {
        selectNewFile("old");
        service.setItemSizeAndState("http://example.org/old.ogg", 10, CacheItem.CacheState.READY);
        // The cache is saved under the explicit name old.
        awaitNext("SAVED", () -> start("SAVE_CACHE", "FILENAME", "old"));
        awaitNext("SAVED", () -> selectNewFile("songs"));
        service.setItemSizeAndState("http://example.org/new.ogg", 20, CacheItem.CacheState.READY);

        // preloadFile merges the old file's items into the current cache. Both the old and the new
        // item are then present.
        awaitNext("LOADED", () -> service.preloadFile("old"));
        assertTrue(service.hasItem("http://example.org/old.ogg"));
        assertTrue(service.hasItem("http://example.org/new.ogg"));
        // The old file is removed after LOADED and not at once, hence the wait instead of an
        // assertion. Its registry entry is gone too.
        host.await(() -> !app.getFileStreamPath("old").exists());
        assertEquals(null, AudioCacheService.getCache("old"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        selectNewFile("first");
        String uri = url("/song.mp3");
        // The current file switches to second while the download for first runs. The finished item
        // is recorded in first's saved map, read back here with AudioCacheMap.load, and not in
        // second.
        awaitNext("DOWNLOADED", () -> {
            start("DOWNLOAD", "FROM_URI", uri);
            service.setCurrentFile("second");
        });
        assertFalse(service.hasItem(uri));
        assertTrue(AudioCacheMap.load(app, "first").isDownloaded(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // The map holds at most 2 items. The listener records each removed key and appends " kept"
        // when done is false, so the expected string also proves a removal with done true.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> deleted.add(key + (done ? "" : " kept")));
        // The directory must exist before files can be created in it.
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[] {"http://a/1.ogg", "http://a/2.ogg"}) {
            // Each key gets a file name and an empty file at its path, so eviction has a real file
            // to delete.
            map.setFileName(key, map.createFileName(key));
            new FileOutputStream(map.getPath(key)).close();
        }
        String second = map.getPath("http://a/2.ogg");
        // Reading item 1 makes it the most recently used, which leaves item 2 as the least
        // recently used.
        map.getItem("http://a/1.ogg");
        // A third key in a map of 2 evicts item 2, while item 1 stays.
        map.setState("http://a/3.ogg", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("http://a/2.ogg"));
        assertTrue(map.contains("http://a/1.ogg"));
        // Removal is reported later, while host.await runs, so the test waits for it before
        // checking the file.
        host.await(() -> !deleted.isEmpty());
        assertEquals("[http://a/2.ogg]", deleted.toString());
        assertFalse(new File(second).exists());
    }
}

/*
 * Runs each test once per playlist manager service, chosen by the parameter "1582", "1597" or
 * "1621". setUp binds that manager's class, action prefix and static helpers to fields, so one
 * test body serves all three. Tests start intents through AndroidHost and wait for a number of
 * local broadcasts under the prefix. They then check the broadcast name, the manager's saved
 * status, the current playlist and files in app storage.
 */
package com.teldedor.laguletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The jobs of the three playlist managers, each driven with its own intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * All three managers share this extra prefix, unlike their action prefixes.
     */
    private static final String EXTRA = "com.teldedor.laguletto.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[] {"1582"}, new Object[] {"1597"}, new Object[] {"1621"});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private final String manager;
    private Class<? extends Service> service;
    private String prefix;
    /**
     * These function fields stand for each manager's static methods. For 1621, status comes from
     * readStatus and loading from isLoading, where the others use getStatus and
     * isLoadingOrExpanding.
     */
    private BiFunction<Context, String, Intent> createLoadIntent;
    private Supplier<Playlist> current;
    private Consumer<Playlist> setCurrent;
    private Function<ContextWrapper, LoadStatus> status;
    private Predicate<ContextWrapper> loading;
    private Predicate<ContextWrapper> expanding;
    private Predicate<ContextWrapper> saving;
    private List<Intent> broadcasts;

    public PlaylistManagersTest(String manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() {
        if (manager.equals("1582")) {
            service = Audioplayer_1596191582_c6c6a22de4_PlaylistManager.class;
            prefix = Audioplayer_1596191582_c6c6a22de4_PlaylistManager.getActionPrefix();
            createLoadIntent = Audioplayer_1596191582_c6c6a22de4_PlaylistManager::createLoadIntent;
            current = Audioplayer_1596191582_c6c6a22de4_PlaylistManager::getCurrentPlaylist;
            setCurrent = Audioplayer_1596191582_c6c6a22de4_PlaylistManager::setCurrentPlaylist;
            status = Audioplayer_1596191582_c6c6a22de4_PlaylistManager::getStatus;
            loading = Audioplayer_1596191582_c6c6a22de4_PlaylistManager::isLoadingOrExpanding;
            expanding = Audioplayer_1596191582_c6c6a22de4_PlaylistManager::isExpanding;
            saving = Audioplayer_1596191582_c6c6a22de4_PlaylistManager::isSavingOrExpanding;
        } else if (manager.equals("1597")) {
            service = Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.class;
            prefix = Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.getActionPrefix();
            createLoadIntent = Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager::createLoadIntent;
            current = Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager::getCurrentPlaylist;
            setCurrent = Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager::setCurrentPlaylist;
            status = Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager::getStatus;
            loading = Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager::isLoadingOrExpanding;
            expanding = Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager::isExpanding;
            saving = Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager::isSavingOrExpanding;
        } else {
            service = Audioplayer_1596191621_e525cc7d9e_PlaylistManager.class;
            prefix = Audioplayer_1596191621_e525cc7d9e_PlaylistManager.getActionPrefix();
            createLoadIntent = Audioplayer_1596191621_e525cc7d9e_PlaylistManager::createLoadIntent;
            current = Audioplayer_1596191621_e525cc7d9e_PlaylistManager::getCurrentPlaylist;
            setCurrent = Audioplayer_1596191621_e525cc7d9e_PlaylistManager::setCurrentPlaylist;
            status = Audioplayer_1596191621_e525cc7d9e_PlaylistManager::readStatus;
            loading = Audioplayer_1596191621_e525cc7d9e_PlaylistManager::isLoading;
            expanding = Audioplayer_1596191621_e525cc7d9e_PlaylistManager::isExpanding;
            saving = Audioplayer_1596191621_e525cc7d9e_PlaylistManager::isSavingOrExpanding;
        }
        // The current playlist is static, so each test starts with none.
        setCurrent.accept(null);
        // The list is registered per test and starts empty, so awaitBroadcast counts from this
        // test's first broadcast.
        broadcasts = host.listen(prefix + "broadcast.PLAYLIST_LOADED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        host.finish();
    }

    /**
     * Runs the intent in the manager until it has sent that many broadcasts, and gives the last.
     */
    private String run(Intent intent, int count) {
        host.start(intent);
        return awaitBroadcast(count);
    }

    private String awaitBroadcast(int count) {
        // Waits for at least count broadcasts and returns the name of the count-th with prefix +
        // "broadcast." removed. For example, prefix + "broadcast.ERROR" gives "ERROR".
        host.await(() -> broadcasts.size() >= count);
        Intent last = broadcasts.get(count - 1);
        return last.getAction().substring((prefix + "broadcast.").length());
    }

    private Intent intent(String action) {
        // Builds an explicit intent for the manager class with action prefix + "action." + the
        // given name.
        return new Intent(prefix + "action." + action, null, app, service);
    }

    private Playlist savedPlaylist(String filename) throws IOException {
        Playlist playlist = new Playlist("p1", "Saved");
        playlist.author = "Ane";
        playlist.tracks.add(new AudioItem("/music/a.ogg", "A", "The first", AudioItem.TYPE_OGG));
        new Playlist.PlaylistFile(playlist).write(app, filename);
        return playlist;
    }

    @Test
    public void loadOfSavedFileIsFreshAndMakesItCurrent() throws IOException {
        savedPlaylist("list.json");
        // Loading an existing file sends PLAYLIST_LOADED with the playlist's id as an extra, and
        // makes that playlist current.
        assertEquals("PLAYLIST_LOADED", run(createLoadIntent.apply(app, "list.json"), 1));
        assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(LoadStatus.FRESH, status.apply(app));
        assertEquals("/music/a.ogg", current.get().tracks.get(0).location);
        assertEquals("The first", current.get().tracks.get(0).description);
    }

    @Test
    public void loadOfMissingFileIsNotFound() {
        assertEquals("PLAYLIST_NOT_LOADED", run(createLoadIntent.apply(app, "none.json"), 1));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.NOT_FOUND, status.apply(app));
    }

    @Test
    public void loadOfFileOlderThanMaxAgeIsStale() throws IOException {
        savedPlaylist("list.json");
        // The file is backdated 60 s against a MAX_AGE of 30000 ms, which makes it stale.
        // setLastModified returns false if the time was not set, hence the assertion.
        assertTrue(app.getFileStreamPath("list.json").setLastModified(System.currentTimeMillis() - 60000));
        Intent load = createLoadIntent.apply(app, "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 30000L);
        assertEquals("PLAYLIST_NOT_LOADED", run(load, 1));
        assertEquals(LoadStatus.STALE, status.apply(app));
        assertEquals(null, current.get());
    }

    @Test
    public void loadWithEmptyNameIsAnError() {
        // An empty file name ends in ERROR rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR", run(createLoadIntent.apply(app, ""), 1));
        assertEquals(LoadStatus.ERROR_LOADING, status.apply(app));
    }

    @Test
    public void loadOfFileThatIsNoPlaylistIsAnError() throws IOException {
        // A file that is not a playlist gives PLAYLIST_NOT_LOADED with STATUS ERROR_LOADING, and
        // no current playlist.
        try (FileOutputStream out = app.openFileOutput("list.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        assertEquals("PLAYLIST_NOT_LOADED", run(createLoadIntent.apply(app, "list.json"), 1));
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.ERROR_LOADING, status.apply(app));
        assertEquals(null, current.get());
    }

    @Test
    public void expandAddsTheTracksKeepsTheMetadataAndSaves() throws ReflectiveOperationException {
        // The expand job needs a current playlist, and its id and author must survive the
        // expansion.
        Playlist empty = new Playlist("bundled", "Bundled");
        empty.author = "Ane";
        setCurrent.accept(empty);
        // The extras name string array resources, one array per track field, along with the file
        // to save to.
        Intent expand = intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // PLAYLIST_EXPANDED comes first. Because of SAVE_AFTER_EXPANDING, PLAYLIST_SAVED then
        // comes as the second broadcast.
        assertEquals("PLAYLIST_EXPANDED", run(expand, 1));
        assertEquals("PLAYLIST_SAVED", awaitBroadcast(2));
        assertEquals(LoadStatus.SAVED, status.apply(app));
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        Playlist expanded = current.get();
        assertEquals("bundled", expanded.id);
        assertEquals("Ane", expanded.author);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals(AudioItem.TYPE_MPEG, expanded.tracks.get(1).type);
        // AudioService holds the playlist in a private static field, read here by reflection.
        // get(null) works because the field is static.
        Field audioServicePlaylist = AudioService.class.getDeclaredField("playlist");
        audioServicePlaylist.setAccessible(true);
        assertEquals(expanded, audioServicePlaylist.get(null));

        setCurrent.accept(null);
        // Two broadcasts are already in the list, so the reload's broadcast is the third.
        assertEquals("PLAYLIST_LOADED", run(createLoadIntent.apply(app, "list.json"), 3));
        Playlist loaded = current.get();
        assertEquals("bundled", loaded.id);
        assertEquals("Ane", loaded.author);
        assertEquals(titles.length, loaded.tracks.size());
        assertEquals(expanded.tracks.get(0).location, loaded.tracks.get(0).location);
    }

    @Test
    public void saveWithoutPlaylistIsAnError() {
        // SAVE with no current playlist ends in ERROR with status ERROR_SAVING, and no file is
        // written.
        assertEquals("ERROR", run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"), 1));
        assertEquals(LoadStatus.ERROR_SAVING, status.apply(app));
        assertFalse(app.getFileStreamPath("list.json").exists());
    }

    @Test
    public void loadAfterCancelIsCancelled() throws IOException {
        savedPlaylist("list.json");
        // After CANCEL, the next LOAD reports ERROR with status CANCELLED_LOADING and loads
        // nothing.
        host.start(intent("CANCEL"));
        assertEquals("ERROR", run(createLoadIntent.apply(app, "list.json"), 1));
        assertEquals(LoadStatus.CANCELLED_LOADING, status.apply(app));
        assertEquals(null, current.get());
    }

    @Test
    public void statusHelpersReadTheSavedStatus() {
        // Before any status is stored, the status helper gives UNKNOWN.
        assertEquals(LoadStatus.UNKNOWN, status.apply(app));
        // The preferences file is named by the prefix without its last character, and the status
        // is stored under key STATUS as an enum name.
        String prefs = prefix.substring(0, prefix.length() - 1);
        // For each stored status, loading holds for LOADING and EXPANDING, expanding only for
        // EXPANDING, and saving for SAVING and EXPANDING.
        for (LoadStatus saved : new LoadStatus[] {LoadStatus.LOADING, LoadStatus.EXPANDING, LoadStatus.SAVING}) {
            // commit writes before it returns, so the read just after it sees the new value.
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", saved.name()).commit();
            assertEquals(saved, status.apply(app));
            assertEquals(saved != LoadStatus.SAVING, loading.test(app));
            assertEquals(saved == LoadStatus.EXPANDING, expanding.test(app));
            assertEquals(saved != LoadStatus.LOADING, saving.test(app));
        }
    }
}

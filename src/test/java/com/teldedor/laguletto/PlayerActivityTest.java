/*
 * Runs every test against both player activities, chosen by the parameter "1597" or "1621".
 * AndroidHost hands started services their intents and runs the looper. setUp clears both playlist
 * managers' current playlist, and start builds the activity and waits for the given number of
 * rows. The first test checks the bundled tracks and the saved file; the others write a four-track
 * playlist, tap one row and compare the track info dialog or toast.
 */
package com.teldedor.laguletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each player activity as it starts, and its track info.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * {0} names each run by its parameter.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> players() {
        return Arrays.asList(new Object[] {"1597"}, new Object[] {"1621"});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private final boolean first;
    private ActivityController<? extends PlayerActivity> controller;

    public PlayerActivityTest(String player) {
        first = player.equals("1597");
    }

    @Before
    public void setUp() {
        // Both managers keep their current playlist in static state that outlives a test. Clearing
        // both makes the activity start without one.
        Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1596191621_e525cc7d9e_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        controller.destroy();
        host.finish();
    }

    private List<String> start(int tracks) {
        Class<? extends PlayerActivity> player = first ? Audioplayer_1596191597_cb6d3d4cb7.class
                : Audioplayer_1596191621_e525cc7d9e.class;
        controller = Robolectric.buildActivity(player).setup();
        RecyclerView list = controller.get().findViewById(R.id.track_list);
        // Waits until the list has exactly tracks child views, then reads each row's title in
        // order.
        host.await(() -> list.getChildCount() == tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tracks; i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The two managers expose their status under different names, getStatus and readStatus.
     */
    private LoadStatus status() {
        return first ? Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.getStatus(app)
                : Audioplayer_1596191621_e525cc7d9e_PlaylistManager.readStatus(app);
    }

    @Test
    public void firstStartShowsTheBundledTracksAndTheNextLoadsThem() {
        List<String> bundled = Arrays.asList(app.getResources().getStringArray(R.array.track_titles));
        assertEquals(bundled, start(bundled.size()));
        // The first start saves the bundled playlist, and the status turns SAVED once
        // PLAYLIST_FILENAME is written.
        host.await(() -> status() == LoadStatus.SAVED);
        assertTrue(app.getFileStreamPath(PlayerActivity.PLAYLIST_FILENAME).exists());

        controller.destroy();
        // The activity is destroyed and the current playlists are cleared again. The second start
        // then reads the saved file, and its status is FRESH.
        setUp();
        assertEquals(bundled, start(bundled.size()));
        assertEquals(LoadStatus.FRESH, status());
    }

    private String copy(String resource) throws IOException {
        File file = new File(app.getFilesDir(), resource);
        // Copies the classpath resource of the same name into the app's files directory and
        // returns its path. Files.copy throws if the target already exists.
        try (InputStream in = getClass().getResourceAsStream("/" + resource)) {
            Files.copy(in, file.toPath());
        }
        return file.getPath();
    }

    /**
     * Starts on a playlist of a tagged Ogg file, a tagged MPEG file, a WAV file and a missing Ogg
     * file, and taps the track at position.
     */
    private void tap(int position) throws IOException {
        Playlist playlist = new Playlist("tagged", "Tagged");
        playlist.tracks.add(new AudioItem(copy("tagged.ogg"), "Ogg", "An Ogg file", AudioItem.TYPE_OGG));
        playlist.tracks.add(new AudioItem(copy("tagged.mp3"), "Mpeg", "An MPEG file", AudioItem.TYPE_MPEG));
        File wav = new File(app.getFilesDir(), "plain.wav");
        // Three bytes are enough, because this track's type has no tag reading.
        Files.write(wav.toPath(), new byte[] {1, 2, 3});
        playlist.tracks.add(new AudioItem(wav.getPath(), "Wav", "A WAV file", "audio/wav"));
        // Nothing exists at this location, which gives the missing-file case at position 3.
        playlist.tracks.add(new AudioItem("/none/gone.ogg", "Gone", "", AudioItem.TYPE_OGG));
        // The playlist is written under PLAYLIST_FILENAME, so the activity loads it on start in
        // place of the bundled tracks.
        new Playlist.PlaylistFile(playlist).write(app, PlayerActivity.PLAYLIST_FILENAME);
        start(4);
        RecyclerView list = controller.get().findViewById(R.id.track_list);
        // start(4) waited for all four rows, so the view holder at position exists to be clicked.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * The title and message of the track info dialog once it shows.
     */
    private String trackInfo() {
        // A ProgressDialog is itself an AlertDialog and can be the latest one shown. The wait
        // therefore skips it and waits for a plain AlertDialog that is showing.
        host.await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Title and message are joined with |, so each test compares a single string.
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    @Test
    public void tapOnTaggedOggShowsItsTags() throws IOException {
        tap(0);
        // The players format info differently. 1597 shows the tag title, Year and the File path;
        // 1621 keeps the track title and shows Genre and the description.
        assertEquals(first ? "Ogg Song|Artist: Ogg Artist\nAlbum: Ogg Album\nYear: 2011\nFile: "
                        + new File(app.getFilesDir(), "tagged.ogg")
                        : "Ogg|Artist: Ogg Artist\nAlbum: Ogg Album\nGenre: Folk\nAn Ogg file",
                trackInfo());
    }

    @Test
    public void tapOnTaggedMpegShowsItsTags() throws IOException {
        tap(1);
        assertEquals(first ? "Mpeg|Artist: Mpeg Artist\nAlbum: Mpeg Album\nYear: 2012\nFile: "
                        + new File(app.getFilesDir(), "tagged.mp3")
                        : "Mpeg|Artist: Mpeg Artist\nAlbum: Mpeg Album\nGenre: Jazz\nAn MPEG file",
                trackInfo());
    }

    @Test
    public void tapOnTrackOfAnotherTypeShowsNoTags() throws IOException {
        tap(2);
        // With no tags, only the File line or the description is left.
        assertEquals(first ? "Wav|File: " + new File(app.getFilesDir(), "plain.wav") : "Wav|A WAV file",
                trackInfo());
    }

    @Test
    public void tapOnMissingFileShowsTheToast() throws IOException {
        tap(3);
        // A missing file shows a toast instead of a dialog.
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome
 * through local broadcasts and through a status stored in shared preferences. LOAD reads a file
 * into the static current playlist, EXPAND rebuilds that playlist with tracks from four
 * string-array resources, and SAVE writes the current playlist to a file, so EXPAND and SAVE need
 * an earlier LOAD or setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main
 * thread, where it flags the reader or builder in progress and stops the service. Static helpers
 * read the stored status so other components can ask whether work is running.
 */
package com.teldedor.laguletto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596191621_e525cc7d9e_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.teldedor.laguletto.Audioplayer_1596191621_e525cc7d9e.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX.concat("action.LOAD");
    private static final String ACTION_EXPAND = ACTION_PREFIX.concat("action.EXPAND");
    private static final String ACTION_SAVE = ACTION_PREFIX.concat("action.SAVE");
    private static final String ACTION_CANCEL = ACTION_PREFIX.concat("action.CANCEL");
    private static final String EXTRA_PREFIX = "com.teldedor.laguletto.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX.concat(".FILENAME");
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX.concat(".MAX_AGE_MILLISECS");
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX.concat(".SAVE_AFTER_EXPANDING");
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX.concat(".FILES_RES_ID");
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX.concat(".TITLES_RES_ID");
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX.concat(".DESCRIPTIONS_RES_ID");
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX.concat(".TRACK_TYPES_RES_ID");
    private static final String EXTRA_STATUS = EXTRA_PREFIX.concat(".STATUS");
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX.concat(".PLAYLIST_ID");

    final private static String BROADCAST_PREFIX =
            "com.teldedor.laguletto.Audioplayer_1596191621_e525cc7d9e.PlaylistManager.broadcast.";
    final private static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX.concat("PLAYLIST_EXPANDED");
    final private static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX.concat("PLAYLIST_LOADED");
    final private static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX.concat("PLAYLIST_NOT_LOADED");
    final private static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX.concat("PLAYLIST_SAVED");
    final private static String BROADCAST_ERROR = BROADCAST_PREFIX.concat("ERROR");

    /**
     * Status is stored under PREFS_KEY_STATUS in this private preferences file, which is how the
     * static status helpers see the state of a running instance.
     */
    private static final String PREFS_NAME = "com.teldedor.laguletto.Audioplayer_1596191621_e525cc7d9e.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * A maximum age of 0 is treated by loadPlaylist as no age limit, so the one-day default in
     * onHandleIntent applies only to LOAD intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596191621_e525cc7d9e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static, so it outlives one service instance for as long as the process lives; LOAD and
     * EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; the reader and builder sit in fields so those callbacks can stop
     * them.
     */
    private volatile LoadStatus status;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled once it gets past its input checks.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Audioplayer_1596191621_e525cc7d9e_PlaylistManager() {
        super(Audioplayer_1596191621_e525cc7d9e_PlaylistManager.class.getSimpleName());
        status = LoadStatus.UNKNOWN;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or stale. The status
     * field tells these cases apart, except cancelled reads, which leave it as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field before reading so a CANCEL or onDestroy arriving mid-read can set
        // its cancel state.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                long t0 = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (!playlistFile.isCancelled()) {
                    if (!playlistFile.isFailed()) {
                        long deltaT = t0 - playlistFile.timestamp;
                        // A max age of 0 or less accepts any timestamp; otherwise the file must be
                        // no older than the limit and not stamped in the future. With a one-day
                        // limit, a stamp 1000 ms before t0 gives deltaT 1000 and FRESH, and one
                        // 1000 ms after gives -1000 and STALE.
                        if (maxAgeMilliSecs <= 0 || deltaT >= 0 && deltaT <= maxAgeMilliSecs) {
                            playlist = playlistFile.toPlaylist(this);
                            setStatus(LoadStatus.FRESH);
                            // AudioService hears of the playlist here, before onHandleIntent
                            // checks for cancellation, so it is told even if the load is then
                            // reported as cancelled.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(LoadStatus.STALE);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Returns UNKNOWN until a status has been stored; stored values are LoadStatus names written
     * by writeStatusPref, so valueOf maps them back.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
            status = LoadStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, LoadStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
     * error broadcast, as does an IOException; only a completed write sets SAVED and sends the
     * saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING must be set before the write starts, because onDestroy leaves the file alone
            // while the status is SAVING.
            setStatus(LoadStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    success = true;
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        if (!success) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step; commit writes synchronously, so the
     * static helpers see the new value as soon as this returns.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        writeStatusPref(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void writeStatusPref(String prefKey, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * While the status is SAVING a running file write is not asked to cancel, so a save runs on; a
     * read in progress is asked to stop, and a running or pending build is cancelled whatever the
     * status.
     */
    @Override
    public void onDestroy() {
        if (status != LoadStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
                playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCEL_REQUESTED;
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    /**
     * The current status name goes on every error broadcast so receivers can tell which step
     * failed; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after the read: the CANCEL flag, a cancelled file
                    // read, or a cancelled builder left from an earlier EXPAND all turn the result
                    // into CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled &&
                            (playlistFile == null || !playlistFile.isCancelled()) &&
                            (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast so a receiver
                            // calling getCurrentPlaylist gets the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left, such as NOT_FOUND,
                            // STALE or ERROR_LOADING, telling receivers why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Without a current playlist from an earlier LOAD or setCurrentPlaylist, this ends
                // in ERROR_EXPANDING at the bottom of this branch.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four array resource ids must be supplied; a missing one falls back to 0
                    // and is passed to getStringArray as is.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savingFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename gets
                    // past this test but savePlaylist then reports it as ERROR_SAVING.
                    boolean saving =
                            !"".equals(savingFilename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // Stored in the field before it runs so a CANCEL or onDestroy can
                                // cancel it mid-build; it keeps the playlist's id and name, copies
                                // title, description, author and artwork, and takes its tracks
                                // from the four arrays.
                                playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (playlistBuilder != null) {
                                    String[] files, titles, descriptions, trackTypes;
                                    files = r.getStringArray(filesResId);
                                    titles = r.getStringArray(titlesResId);
                                    descriptions = r.getStringArray(descriptionsResId);
                                    trackTypes = r.getStringArray(trackTypesResId);
                                    playlistBuilder.title = playlist.title;
                                    playlistBuilder.description = playlist.description;
                                    playlistBuilder.author = playlist.author;
                                    playlistBuilder.artwork = playlist.artwork;
                                    expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancelled builder wins over any result it returned, giving
                    // CANCELLED_EXPANDING.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // AudioService is told first, then the current playlist is replaced
                            // and the broadcast sent, and only then is the save run, so the status
                            // moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            setStatus(LoadStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                            if (saving)
                                savePlaylist(expandedPlaylist, savingFilename);
                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while another intent is still being handled on the worker thread; the CANCEL is still
     * passed to super and reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCEL_REQUESTED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too, so this is true during either step.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

}

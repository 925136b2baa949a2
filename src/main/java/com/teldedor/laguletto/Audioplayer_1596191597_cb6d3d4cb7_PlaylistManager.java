/*
 * A background intent service that loads, expands and saves playlists one request at a time on its
 * worker thread, and reports each outcome to in-process receivers through local broadcasts. A load
 * opens a PlaylistFile, checks its timestamp against a maximum age, and reads the playlist only
 * when it is fresh enough. An expand rebuilds the current playlist with tracks from string-array
 * resources and can then save it, while a save writes the current playlist to a file. Each step
 * records a LoadStatus both in a volatile field and in shared preferences, so other components can
 * query progress through the static helpers without binding to the service. Cancel requests arrive
 * on the main thread and put the shared loader and builder into a cancelled state that the worker
 * checks after its blocking calls.
 */
package com.teldedor.laguletto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.teldedor.laguletto.Playlist.PlaylistBuilder;
import com.teldedor.laguletto.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.teldedor.laguletto.Audioplayer_1596191597_cb6d3d4cb7.PlaylistManager.";
	/**
	 * Broadcast actions share the request prefix but add their own segment, so replies never match
	 * request actions.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String PREFS = "com.teldedor.laguletto.Audioplayer_1596191597_cb6d3d4cb7.PlaylistManager";
    /**
     * Preference key holding the name of the latest status; other components read it through
     * getStatus.
     */
    private static final String STATUS_PREF = "STATUS";

	private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_STATUS = "com.teldedor.laguletto.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.teldedor.laguletto.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.teldedor.laguletto.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.teldedor.laguletto.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.teldedor.laguletto.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.teldedor.laguletto.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldedor.laguletto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldedor.laguletto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldedor.laguletto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before it is
	 * widened to long.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * In-memory copy of the last status, written on the worker thread and sent in NOT_LOADED and
	 * ERROR broadcasts.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Set by a cancel request on the main thread and read by the worker; nothing clears it again
	 * in this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds whichever PlaylistFile is reading or writing, so the main thread can cancel the one
	 * the worker is using.
	 */
	private volatile PlaylistFile loader;
	private volatile PlaylistBuilder expander;
	
	/**
	 * Static, so it outlives the service instance; successful load and expand broadcasts and
	 * setCurrentPlaylist set it, while expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	public Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager() {
		super("Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish.
		if (status != LoadStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = PlaylistFile.State.CANCELLED;
		}
		if (expander != null && (expander.isAdding() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel takes effect while another request
		// is still running on the worker; the cancel intent is still queued afterwards, and
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
                loader.state = PlaylistFile.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancellation for any file
			// or builder that is still busy.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
            setStatus(LoadStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the age limit defaults to one day; createLoadIntent passes 0
			// instead, which turns the check off.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
			}
			else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load returns and wins over any result,
				// reporting CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
				}
				else if (playlist != null) {
					broadcastLoaded(filename, playlist);
				}
				else {
					// A null playlist without cancellation covers STALE, NOT_FOUND, ERROR_LOADING
					// and a cancelled open; the status travels with the broadcast so receivers can
					// tell them apart.
					broadcastNotLoaded(filename);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            Playlist playlist = null;
            // Expansion always starts from the static current playlist, so a load or
            // setCurrentPlaylist must come first.
            Playlist prevPlaylist = currentPlaylist;
            if (prevPlaylist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String prevId = (prevPlaylist != null) ? prevPlaylist.id : null;
            // The four ids name string-array resources that are passed together to addTracks.
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving happens only when the flag is set and the file name is not empty.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, (prevPlaylist != null) ? prevPlaylist.id : null);
                return;
            }
            else {
                if (prevPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder carries over the previous playlist's id, name, author, cover
                        // art, summary and category.
                        expander = new PlaylistBuilder(prevPlaylist.id, prevPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);

                            expander.author = prevPlaylist.author;

                            expander.coverArt = prevPlaylist.coverArt;
                            expander.summary = prevPlaylist.summary;
                            expander.category = prevPlaylist.category;

                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }

            // The builder may have been cancelled by a cancel request or by onDestroy while it was
            // building; the error then carries the previous playlist id.
            if (expander != null && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, (prevPlaylist != null) ? prevPlaylist.id : null);
            }
            else if (playlist != null) {
                // The status is set first, then AudioService is told, then the broadcast updates
                // currentPlaylist. Any save comes last, moving the stored status on to SAVING and
                // then to SAVED or ERROR_SAVING.
                setStatus(LoadStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                broadcastExpanded(playlist);

                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, prevId);
            }
		}
		else if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);
			// Saves whatever playlist is current when the request is handled, not when it was
			// sent.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	/**
	 * Returns a playlist only when the file opened and is fresh; otherwise it returns null, with
	 * the status recording why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
        loader = new PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before open, so time spent opening does not add to the file's
				// age.
				final long now = System.currentTimeMillis();
				loader.open(Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long diff = now - loader.timestamp;
					// For example, with a one-day limit and a file written three hours earlier,
					// diff = 10,800,000, which is within the limit, so the playlist is read. A
					// timestamp in the future gives a negative diff and counts as STALE. A maxAge
					// of 0 or less reads the file regardless of age.
					if (maxAge <= 0 || (diff >= 0 && diff <= maxAge)) {
						playlist = loader.read(Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
                        setStatus(LoadStatus.STALE);
                    }
				} else if (loader.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
		}
		setStatus(LoadStatus.SAVING);
		// The writer replaces the loader, so a cancel request can reach it; onDestroy leaves it
		// alone while the status is SAVING.
		loader = new PlaylistFile(playlist);
		if (loader == null) return;
		try {
			loader.write(Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist changes only here and in broadcastExpanded, so failed loads
			// leave it untouched.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can turn the status name back into a LoadStatus with valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename and playlist id are added only when they are not null, so receivers must
		// allow them to be absent.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any component even when the service is not
	 * running; it returns UNKNOWN if nothing has been stored yet.
	 */
	static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            status = LoadStatus.valueOf(prefs.getString(STATUS_PREF, LoadStatus.UNKNOWN.name()));
        }
		return status;
	}
	
	private void setStatus(LoadStatus status) {
        this.status = status;
        // The field serves this instance's broadcasts, while the preference serves queries from
        // other components.
        putStatus(STATUS_PREF, status);
    }
	
	private void putStatus(String pref, LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step or broadcast.
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component with no data URI; the service dispatches on the action alone.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		//A max age of 0 disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == LoadStatus.EXPANDING;
	}
	
	/**
	 * Reads the preference once, so both comparisons see the same value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
}

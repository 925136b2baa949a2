/*
 * Runs playlist work on a background queue. Load intents read a playlist file and can reject it as
 * stale, expand intents rebuild the current playlist with tracks from string-array resources, and
 * save intents write the playlist to a file. Every step records a LoadStatus in a volatile field
 * and in private shared preferences, so the static status queries work without a service instance.
 * The loaded or expanded playlist sits in a static field shared with the static accessors, and
 * each outcome is sent as a local broadcast. A cancel intent is caught in onStartCommand, which
 * flags the job and cancels the loader or builder in use.
 */
package com.teldedor.laguletto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596191582_c6c6a22de4_PlaylistManager extends IntentService {


	/**
	 * Base for the action names, and also the name of the shared-preferences file, so status
	 * storage and intents share one namespace.
	 */
	private static final String ACTION_PREFIX = "com.teldedor.laguletto.Audioplayer_1596191582_c6c6a22de4.PlaylistManager";

	/**
	 * Intent action for playlist loading
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";

	/**
	 * Intent action for playlist expansion
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

	/**
	 * Intent action for playlist saving
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

	/**
	 * Intent action for cancellation
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	/**
	 * Intent extra parameter for the playlist file name.
	 */
	private static final String EXTRA_FILENAME = "com.teldedor.laguletto.PlaylistManager.extra.FILENAME";

	/**
	 * Intent extra parameter for the max age in milliseconds of 
	 * the playlist file
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.teldedor.laguletto.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Intent extra parameters for expansion 
	 */
	private static final String EXTRA_FILES_RES_ID = "com.teldedor.laguletto.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.teldedor.laguletto.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldedor.laguletto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldedor.laguletto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only read when the filename extra is not the empty string; the expanded playlist is then
	 * saved under that filename.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldedor.laguletto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Intent parameter with the current status
	 */
	private static final String EXTRA_STATUS = "com.teldedor.laguletto.PlaylistManager.extra.STATUS";

	/**
	 * Intent extra parameter for the playlist id.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.teldedor.laguletto.PlaylistManager.extra.PLAYLIST_ID";


	/**
	 * Base for every local broadcast action sent by this service; receivers must register for
	 * these full action strings.
	 */
	private static final String BROADCAST_PREFIX = "com.teldedor.laguletto.Audioplayer_1596191582_c6c6a22de4.PlaylistManager.broadcast";

	/**
	 * Intent broadcast action for loaded playlist
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";	

	/**
	 * Intent broadcast action for playlist that was not loaded
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";	

	/**
	 * Intent broadcast action for expanded playlist
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";	


	/**
	 * Intent broadcast action for error
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";	

	/**
	 * Intent broadcast action for saved playlist
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";	


	/**
	 * Preferences file that holds the last status under USER_STATUS_KEY, written by saveStatus and
	 * read by the static getStatus.
	 */
	private static final String USER_SHARED_PREFS = ACTION_PREFIX;
	private static final String USER_STATUS_KEY = "STATUS";


	/**
	 * Volatile because the worker thread writes it and onDestroy, on the main thread, reads it to
	 * decide whether the loader may be cancelled.
	 */
	private volatile LoadStatus mStatus = LoadStatus.UNKNOWN;

	/**
	 * The reader or writer of the current job, and the builder of the current expansion; volatile
	 * so the cancel path in onStartCommand and onDestroy sees the instance the worker thread is
	 * using.
	 */
	private volatile Playlist.FactoryPlaylistFile loader;
	private volatile Playlist.Builder expander;
	/**
	 * Set only by a cancel intent and checked by the load and expand branches once their work has
	 * run.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives this service instance and can be read and replaced through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist mPlaylist;

	/**
	 * Obtained in onCreate, which runs before any intent is handled, so every broadcast helper can
	 * use it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;


	public Audioplayer_1596191582_c6c6a22de4_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1596191582_c6c6a22de4_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		// Create an intent to load the playlist file
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1596191582_c6c6a22de4_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// is accepted.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {

		// Returns null if the playlist file is stale or could not be loaded
		Playlist playlist = null;

		// Create a playlist factory and load
		loader = new Playlist.FactoryPlaylistFile();

		if (loader != null) {

			try {

				// The time is taken before the file is opened, so the age is measured from when
				// the request started.
				long now = System.currentTimeMillis();

				loader.open(this, filename);

				// A failed read is an ERROR_LOADING; a cancelled one is left to the caller, which
				// saves CANCELLED_LOADING.
				if (loader.isFailed() || loader.isCancelled()) {
					if (loader.isFailed()) {
						setStatus(LoadStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// A negative difference means the file's modification time is later than now.
				long timeDifference = now - loader.lastModified;


				// Example: with the default of 86400000 ms, a file last modified 90000000 ms ago
				// gives 90000000 > 86400000 and is STALE. A file timestamped in the future is also
				// STALE.
				if (maxAgeMilliSecs > 0 && (timeDifference < 0 || timeDifference > maxAgeMilliSecs)) {
					setStatus(LoadStatus.STALE);
					return playlist;
				} else {
					playlist = loader.read(this);
					setStatus(LoadStatus.FRESH);
					// The audio service is told about the new playlist before onHandleIntent
					// stores it in mPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}

			} catch (FileNotFoundException e) {

				// A missing file gets its own NOT_FOUND status, which the not-loaded broadcast
				// passes on.
				setStatus(LoadStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);

			}
		} 

		return playlist;
	}

	static LoadStatus getStatus(final ContextWrapper context) {

		SharedPreferences sharedPreferences;
		LoadStatus status = LoadStatus.UNKNOWN;

		// Read the saved status from the preferences
		sharedPreferences = context.getSharedPreferences(USER_SHARED_PREFS, 
				MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains(USER_STATUS_KEY)) {

			String statusName = sharedPreferences.getString(USER_STATUS_KEY, LoadStatus.UNKNOWN.name());

			// valueOf throws IllegalArgumentException if the stored text is not a LoadStatus
			// constant name.
			status = LoadStatus.valueOf(statusName); 

		}
		return status;
	}

	public static String getActionPrefix() {
		// Returns the prefix with a trailing dot, ready for an action suffix to be appended.
		return ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		// Replaces the playlist that later expand and save intents work on.
		mPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {

		// A null playlist, a null filename or an empty filename ends the save as ERROR_SAVING,
		// with an error broadcast but no file write.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(LoadStatus.SAVING);

		// Replacing loader with a writer means a later onDestroy or cancel intent acts on this
		// writer, not on an earlier reader.
		loader = new Playlist.FactoryPlaylistFile(playlist);

		try {

			if (loader != null) {
				loader.write(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final LoadStatus status) {
		mStatus = status;
		// Each change is committed at once with commit, which writes synchronously, so static
		// readers in other components see it straight away.
		saveStatus(USER_STATUS_KEY, mStatus);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the status under its enum constant name, the form getStatus reads back with valueOf.
	 */
	private void saveStatus(final String key, final LoadStatus value) {

		SharedPreferences sharedPreferences;

		// Save the status into the preferences
		sharedPreferences = getSharedPreferences(USER_SHARED_PREFS, MODE_PRIVATE);

		if (sharedPreferences != null) {

			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}

		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The broadcast carries the current mStatus, so callers must call setStatus before this
		// method for the right status to be sent.
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);

	}

	static Playlist getCurrentPlaylist() {
		return mPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		LoadStatus status = getStatus(context);
		// Reads the stored status, not the field, so it can be called from anywhere with a
		// context.
		return status == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {

		LoadStatus status = getStatus(context);
		return status == LoadStatus.LOADING || 
				status == LoadStatus.EXPANDING ;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.SAVING || 
				status == LoadStatus.EXPANDING ;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel pending work, unless a playlist is being saved

		if (mStatus != LoadStatus.SAVING) {
			// Skipped while SAVING so an ongoing write can finish.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelState = Playlist.FactoryPlaylistFile.CancelState.CANCELLED;
			}
		}

		// The builder is cancelled whatever the status is.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				Playlist newPlaylist = null;

				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// read.
				setStatus(LoadStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is 86400000 ms, which is one day;
				// createLoadIntent always sets it to 0.
				long millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					newPlaylist = loadPlaylist(filename, millisecs);
				}

				// Cancellation outranks the load result. Even a playlist that was read is dropped,
				// and the outcome becomes CANCELLED_LOADING.
				if (cancelled || 
						(loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The new playlist becomes the shared current playlist only when the load
					// succeeds; failures keep the previous one.
					mPlaylist = newPlaylist;

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {


					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The load status has changed
					broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}



			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(LoadStatus.EXPANDING);

				// Holds the expanded playlist
				Playlist playlist = null;



				// A local copy, so the null check and the builder use the same playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist current = mPlaylist;

				if (current == null) {
					// Error: no loaded playlist
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = current.id;

				// These four resource ids default to 0 when the extra is absent, so callers should
				// supply all four string-array ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;

				// A null filename passes this test; if the flag is set, savePlaylist then rejects
				// the null name and reports ERROR_SAVING after the expansion has already
				// succeeded.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Resources res = this.getResources();

				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else if (current != null && res != null) {

					// The builder takes the id and title from the current playlist; the lines
					// below copy description, creation date, author and version.
					expander = new Playlist.Builder(current.id, current.title);
					if (expander != null) {

						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId); 
						String[] trackTypes = res.getStringArray(trackTypesResId);

						// Copy some properties
						expander.description = current.description;
						expander.creationDate = current.creationDate;
						expander.author = current.author;
						expander.version = current.version;

						playlist = expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();

					}


				}

				// Checked after build, so an expansion cancelled during the build is reported as
				// CANCELLED_EXPANDING and its result is dropped.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} 

				if (playlist != null) {

					setStatus(LoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one, so a later save intent
					// writes the expanded version.
					mPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);

					// Save the expanded playlist
					if (saveAfterExpanding) {
						// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						savePlaylist(playlist, filename);
					}

				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}



			} else if (ACTION_SAVE.equals(action)) {

				setStatus(LoadStatus.SAVING);

				// Writes whatever mPlaylist holds at this point; if it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(mPlaylist, intent.getStringExtra(EXTRA_FILENAME));	


			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand


			}


		}
	}

	@Override
	public int onStartCommand(final Intent intent,
			final int flags, final int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a cancel can
			// reach a job already running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (loader != null) {
					loader.cancelState = Playlist.FactoryPlaylistFile.CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels again any loader or
				// builder that is still running or pending.
				this.stopSelf();
			} 

		}

		// The super call still queues the cancel intent, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


}

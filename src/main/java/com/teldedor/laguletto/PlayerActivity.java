package com.teldedor.laguletto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the two player activities share: the current playlist's tracks in a grid, kept up to date
 * from their playlist manager's broadcasts, and the track info dialogs. At the first start, with no
 * playlist file yet, the bundled tracks are expanded into a new playlist and saved.
 */
abstract class PlayerActivity extends Activity {

    static final String PLAYLIST_FILENAME = "playlist.json";
    private static final int TRACK_COLUMNS = 2;

    private final Class<? extends Service> managerClass;
    private final String actionPrefix;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * One thread, so tag reads run one at a time in the order asked.
     */
    private final ExecutorService trackInfoReader = Executors.newSingleThreadExecutor();
    private String trackInfoTitle;
    private String trackInfoText;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the suffix is compared, as each manager's actions carry its own prefix.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandBundledTracks();
            } else {
                // LOADED and EXPANDED both redraw from whatever playlist is current.
                showTracks(getCurrentPlaylist());
            }
        }
    };

    /**
     * actionPrefix must end with a dot, since "broadcast." and "action." are appended to it
     * directly.
     */
    PlayerActivity(Class<? extends Service> managerClass, String actionPrefix) {
        this.managerClass = managerClass;
        this.actionPrefix = actionPrefix;
    }

    abstract Intent createLoadIntent();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * Shows dialog 3 while the track's tags are read, then the track info in dialog 2.
     */
    abstract void showTrackInfo(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, TRACK_COLUMNS));
        trackList.setAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        // The broadcasts carry CATEGORY_DEFAULT, and an intent matches only a filter listing each
        // of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the first result broadcast cannot
        // be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Reads already queued still run, but execute after this throws
        // RejectedExecutionException.
        trackInfoReader.shutdown();
        super.onDestroy();
    }

    /**
     * The extra keys are the same for every playlist manager.
     */
    private void expandBundledTracks() {
        // The new playlist takes its id and name from resources; the tracks come from the manager.
        setCurrentPlaylist(new Playlist(getString(R.string.playlist_id),
                getString(R.string.playlist_name)));
        // The intent names managerClass, so only that manager gets the expand request.
        Intent intent = new Intent(actionPrefix + "action.EXPAND", null, this, managerClass);
        intent.putExtra(Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        intent.putExtra(Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        // Saving to PLAYLIST_FILENAME lets the next start load the file instead of expanding
        // again.
        intent.putExtra(Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        // A null playlist leaves the grid empty.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        // The whole list is redrawn, as the new tracks may differ in number and order.
        adapter.notifyDataSetChanged();
    }

    final void readInBackground(Runnable read) {
        trackInfoReader.execute(read);
    }

    /**
     * Sets what dialog 2 shows: the title, and each value that is not empty after its label.
     */
    final void setTrackInfo(String title, int[] labels, String... values) {
        StringBuilder text = new StringBuilder();
        // labels and values pair by index; values must have at least labels.length entries, and
        // extra values are ignored.
        for (int i = 0; i < labels.length; i++) {
            if (!TextUtils.isEmpty(values[i])) {
                // Each label is a format string taking its value. Values {"A", "", "1999"} skip
                // the middle label and give two lines, with no newline at the end.
                text.append(text.length() > 0 ? "\n" : "").append(getString(labels[i], values[i]));
            }
        }
        trackInfoTitle = title;
        trackInfoText = text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(trackInfoTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Indeterminate, as reading tags reports no progress.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // An empty description hides its view, so no blank line shows under the title.
            holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
            // item is final, so the click always opens the track bound at this position.
            holder.itemView.setOnClickListener(view -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
        }
    }
}

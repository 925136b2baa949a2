/*
 * Player screen whose track info comes from AudioItemLoader run on a background thread. For items
 * whose type has tags, the loaded result becomes a TrackInfo for artist, album and genre. Other
 * items show only their title and description. Dialog 3 is shown during the load; on the UI thread
 * it is removed, the fields are cleared, refilled and handed to setTrackInfo, and dialog 2 is
 * removed and shown again. A missing or unreadable file leaves errorMessage set and shows a toast
 * instead.
 */
package com.teldedor.laguletto;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player whose playlist comes from Audioplayer_1596191621_e525cc7d9e_PlaylistManager. Its track
 * info is the loaded track's tags, for the types that have them, and the track's description.
 */
public class Audioplayer_1596191621_e525cc7d9e extends PlayerActivity {

    /**
     * Labels for the five values applyTrackInfo passes after the title, in order: artist, album,
     * genre, extra, description.
     */
    private static final int[] TRACK_INFO_LABELS = {R.string.info_artist, R.string.info_album,
            R.string.info_genre, R.string.info_extra, R.string.info_description};

    /**
     * Set by a load that failed.
     */
    String errorMessage;
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoExtra = "";
    String infoDescription = "";
    /**
     * True only after a dialog's fields are filled; clearTrackInfo resets it.
     */
    boolean showingTrackInfo;

    public Audioplayer_1596191621_e525cc7d9e() {
        super(Audioplayer_1596191621_e525cc7d9e_PlaylistManager.class,
                Audioplayer_1596191621_e525cc7d9e_PlaylistManager.getActionPrefix());
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1596191621_e525cc7d9e_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1596191621_e525cc7d9e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1596191621_e525cc7d9e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void showTrackInfo(final AudioItem item) {
        showDialog(3);
        readInBackground(() -> {
            // Cleared before each load so an earlier failure isn't reported again;
            // AudioItemLoader.load calls its listener on this thread before returning, so the
            // check below sees this load's outcome.
            errorMessage = null;
            AudioItemLoader.load(item, new TrackLoadListener(this, item));
            if (errorMessage != null) {
                runOnUiThread(new ShowTrackInfoFailure(this));
            }
        });
    }

    /**
     * Called on the loading thread; the track info is shown on the UI thread.
     */
    private void showLoadedTrackInfo(final AudioItem item, AudioItemResult result) {
        // The item's type is checked here, not the tag, so a tagged type whose file has no tag
        // still goes through TrackInfo.of with a null tag.
        if (item.hasTags()) {
            // The TrackInfo is built on the loading thread; only the dialog update runs on the UI
            // thread.
            final TrackInfo trackInfo = TrackInfo.of(result);
            runOnUiThread(() -> new TaggedTrackInfoListener(this, item).onTrackInfo(trackInfo));
        } else {
            runOnUiThread(new ShowUntaggedTrackInfo(this, item));
        }
    }

    private void clearTrackInfo() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoExtra = "";
        infoDescription = "";
        showingTrackInfo = false;
    }

    private void applyTrackInfo() {
        setTrackInfo(infoTitle, TRACK_INFO_LABELS, infoArtist, infoAlbum, infoGenre, infoExtra, infoDescription);
    }

    /**
     * Drops the dialog shown for the last track, so that showDialog makes it anew.
     */
    private void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    static final class TrackLoadListener implements AudioItemLoader.Listener
    {

        final AudioItem item;
        final Audioplayer_1596191621_e525cc7d9e owner;

        TrackLoadListener(Audioplayer_1596191621_e525cc7d9e owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void onLoaded(AudioItemResult result)
        {
            owner.showLoadedTrackInfo(item, result);
        }

        @Override
        public void onStatus(String message, int code)
        {
            // Only these two codes are kept as the owner's error message; any others are ignored.
            if (code == AudioItemLoader.STATUS_UNREADABLE
                    || code == AudioItemLoader.STATUS_NO_SUCH_FILE)
            {
                // AudioItemLoader reports only these two codes, so each failure it reports sets
                // the message and leads to the toast.
                owner.errorMessage = message;
            }
        }
    }

    static final class TaggedTrackInfoListener implements TrackInfoListener
    {
        final Audioplayer_1596191621_e525cc7d9e owner;
        final AudioItem item;

        TaggedTrackInfoListener(Audioplayer_1596191621_e525cc7d9e owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo)
        {
            owner.removeDialog(3);
            owner.clearTrackInfo();
            owner.infoTitle = item.title;
            // A null TrackInfo still shows the dialog, with blank artist, album and genre.
            if (trackInfo != null)
            {
                owner.infoArtist = trackInfo.artist;
                owner.infoAlbum = trackInfo.album;
                owner.infoGenre = trackInfo.genre;
            } else
            {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            // Nothing fills the extra row on this path, so it stays blank.
            owner.infoExtra = "";
            owner.infoDescription = item.description;
            owner.applyTrackInfo();
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }
    }

    static final class ShowUntaggedTrackInfo implements Runnable
    {

        final AudioItem item;
        final Audioplayer_1596191621_e525cc7d9e owner;

        ShowUntaggedTrackInfo(Audioplayer_1596191621_e525cc7d9e owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void run()
        {
            owner.removeDialog(3);
            owner.clearTrackInfo();
            owner.prepareTrackInfoDialog();
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoExtra = "";
            // Untagged types still show the playlist item's description, the only value shown
            // besides the title.
            owner.infoDescription = item.description;
            owner.applyTrackInfo();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    static final class ShowTrackInfoFailure implements Runnable
    {

        final Audioplayer_1596191621_e525cc7d9e owner;

        ShowTrackInfoFailure(Audioplayer_1596191621_e525cc7d9e owner)
        {
            this.owner = owner;
        }

        @Override
        public void run()
        {
            owner.removeDialog(3);
            // Only dialog 3 is removed; dialog 2 is neither rebuilt nor shown for the failed
            // track.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

package com.teldedor.laguletto;

import android.content.Intent;

/**
 * The player whose playlist comes from Audioplayer_1596191621_e525cc7d9e_PlaylistManager. Its track
 * info is the loaded track's tags, for the types that have them, and the track's description.
 */
public class Audioplayer_1596191621_e525cc7d9e extends PlayerActivity {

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
            errorMessage = null;
            AudioItemLoader.load(item, new Audioplayer_1596191621_e525cc7d9e$16(this, item));
            if (errorMessage != null) {
                runOnUiThread(new Audioplayer_1596191621_e525cc7d9e$19(this));
            }
        });
    }

    static void access$3300(Audioplayer_1596191621_e525cc7d9e owner, AudioItem item,
                            AudioItemResult result) {
        owner.showLoadedTrackInfo(item, result);
    }

    static void access$5100(Audioplayer_1596191621_e525cc7d9e owner) {
        owner.applyTrackInfo();
    }

    static void access$5300(Audioplayer_1596191621_e525cc7d9e owner) {
        owner.clearTrackInfo();
    }

    static void access$5500(Audioplayer_1596191621_e525cc7d9e owner) {
        owner.prepareTrackInfoDialog();
    }

    /**
     * Called on the loading thread; the track info is shown on the UI thread.
     */
    private void showLoadedTrackInfo(final AudioItem item, AudioItemResult result) {
        if (item.hasTags()) {
            final TrackInfo trackInfo = TrackInfo.of(result);
            runOnUiThread(() -> new Audioplayer_1596191621_e525cc7d9e$17(this, item).onTrackInfo(trackInfo));
        } else {
            runOnUiThread(new Audioplayer_1596191621_e525cc7d9e$18(this, item));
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
}

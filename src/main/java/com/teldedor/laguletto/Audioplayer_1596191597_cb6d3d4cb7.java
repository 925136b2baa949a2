package com.teldedor.laguletto;

import android.content.Intent;

import java.io.IOException;

/**
 * The player whose playlist comes from Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager. Its track
 * info is read from a track's Vorbis comment or MPEG tags, by the track's type.
 */
public class Audioplayer_1596191597_cb6d3d4cb7 extends PlayerActivity {

    private static final int[] TRACK_INFO_LABELS = {R.string.info_artist, R.string.info_album,
            R.string.info_year, R.string.info_comment, R.string.info_location};

    /**
     * Set by a Vorbis read that failed.
     */
    String failedFilePath;
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoLocation = "";
    boolean trackInfoReady;

    public Audioplayer_1596191597_cb6d3d4cb7() {
        super(Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.class,
                Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.getActionPrefix());
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void showTrackInfo(final AudioItem item) {
        showDialog(3);
        readInBackground(() -> {
            if (AudioItem.TYPE_OGG.equals(item.type)) {
                failedFilePath = null;
                VorbisCommentReader.read(item.location, new Audioplayer_1596191597_cb6d3d4cb7$16(this, item));
                if (failedFilePath != null) {
                    runOnUiThread(new Audioplayer_1596191597_cb6d3d4cb7$19(this));
                }
            } else if (AudioItem.TYPE_MPEG.equals(item.type)) {
                try {
                    MpegInfo mpegInfo = MpegInfo.read(item.location);
                    runOnUiThread(() -> new Audioplayer_1596191597_cb6d3d4cb7$17(this, item).onMpegInfo(mpegInfo));
                } catch (IOException e) {
                    runOnUiThread(new Audioplayer_1596191597_cb6d3d4cb7$19(this));
                }
            } else {
                runOnUiThread(new Audioplayer_1596191597_cb6d3d4cb7$18(this, item));
            }
        });
    }

    /**
     * Called on the reading thread; shows the comment's fields on the UI thread, the comment's
     * title before the item's.
     */
    static void showVorbisTrackInfo(final Audioplayer_1596191597_cb6d3d4cb7 player,
                                    final AudioItem item, final VorbisComment comment) {
        player.runOnUiThread(() -> {
            player.removeDialog(3);
            player.clearTrackInfo();
            player.infoTitle = comment.title.length() > 0 ? comment.title : item.title;
            player.infoArtist = comment.artist;
            player.infoAlbum = comment.album;
            player.infoYear = comment.date;
            player.infoComment = comment.comment;
            player.infoLocation = item.location;
            player.applyTrackInfo();
            player.trackInfoReady = true;
            player.prepareTrackInfoDialog();
            player.showDialog(2);
        });
    }

    void clearTrackInfo() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoComment = "";
        infoLocation = "";
        trackInfoReady = false;
    }

    void applyTrackInfo() {
        setTrackInfo(infoTitle, TRACK_INFO_LABELS, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
    }

    /**
     * Drops the dialog shown for the last track, so that showDialog makes it anew.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }
}

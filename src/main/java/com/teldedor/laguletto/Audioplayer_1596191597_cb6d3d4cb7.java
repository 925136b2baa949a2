/*
 * Player screen that fills a track-info dialog from a background read chosen by the item's MIME
 * type. Ogg items go through VorbisCommentReader, MPEG items through MpegInfo, and others show
 * only their title and location. Each path shows dialog 3 while reading, then on the UI thread
 * removes it, clears and refills the info fields, and hands them to setTrackInfo. It then removes
 * dialog 2 and shows it again. A failed read removes dialog 3 and shows a toast instead.
 */
package com.teldedor.laguletto;

import android.content.Intent;
import android.widget.Toast;

import java.io.IOException;

/**
 * The player whose playlist comes from Audioplayer_1596191597_cb6d3d4cb7_PlaylistManager. Its track
 * info is read from a track's Vorbis comment or MPEG tags, by the track's type.
 */
public class Audioplayer_1596191597_cb6d3d4cb7 extends PlayerActivity {

    /**
     * Label ids in the order of the five values applyTrackInfo passes after the title: artist,
     * album, year, comment, location.
     */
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
    /**
     * Set true only once a dialog's fields have been filled, and reset by clearTrackInfo.
     */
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
                // Cleared before each read so a failure left by an earlier track isn't taken for
                // this one; the check below relies on onResult having run before read returns.
                failedFilePath = null;
                VorbisCommentReader.read(item.location, new VorbisTrackInfoListener(this, item));
                if (failedFilePath != null) {
                    runOnUiThread(new ShowTrackInfoFailure(this));
                }
            } else if (AudioItem.TYPE_MPEG.equals(item.type)) {
                try {
                    // The file is read on the background thread; only the finished MpegInfo is
                    // handed to the UI thread.
                    MpegInfo mpegInfo = MpegInfo.read(item.location);
                    runOnUiThread(() -> new MpegTrackInfoListener(this, item).onMpegInfo(mpegInfo));
                } catch (IOException e) {
                    runOnUiThread(new ShowTrackInfoFailure(this));
                }
            } else {
                // Types other than Ogg and MPEG skip reading the file altogether.
                runOnUiThread(new ShowUntaggedTrackInfo(this, item));
            }
        });
    }

    /**
     * Called on the reading thread; shows the comment's fields on the UI thread, the comment's
     * title before the item's.
     */
    static void showVorbisTrackInfo(final Audioplayer_1596191597_cb6d3d4cb7 player,
                                    final AudioItem item, final VorbisComment comment) {
        // The info fields and dialogs are changed only inside this UI-thread block, never on the
        // reading thread.
        player.runOnUiThread(() -> {
            player.removeDialog(3);
            player.clearTrackInfo();
            // An empty comment title falls back to the playlist item's title; a comment titled
            // Song shows Song.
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

    /**
     * Receives the comment read for an audio item
     */
    static final class VorbisTrackInfoListener implements VorbisCommentReader.Listener {

        final Audioplayer_1596191597_cb6d3d4cb7 player;
        final AudioItem item;

        VorbisTrackInfoListener(final Audioplayer_1596191597_cb6d3d4cb7 player, final AudioItem item) {

            this.player = player;
            this.item = item;

        }

        @Override
        public final void onComment(VorbisComment oggVorbisComment) {

            Audioplayer_1596191597_cb6d3d4cb7.showVorbisTrackInfo(this.player, this.item, oggVorbisComment);

        }

        @Override
        public final void onResult(final String filePath, final int result) {

            // Only these two results count as failures; any other result leaves failedFilePath
            // null, so no failure toast appears.
            if (result == VorbisCommentReader.RESULT_UNREADABLE
                    || result == VorbisCommentReader.RESULT_NO_SUCH_FILE) {

                // Written on the reading thread and checked there right after
                // VorbisCommentReader.read returns.
                this.player.failedFilePath = filePath;

            }

        }

    }

    /**
     * Shows the track info dialog with the MPEG info, if any
     */
    static final class MpegTrackInfoListener implements MpegInfoListener {

        final Audioplayer_1596191597_cb6d3d4cb7 player;
        final AudioItem item;

        MpegTrackInfoListener(final Audioplayer_1596191597_cb6d3d4cb7 player, final AudioItem item) {

            this.player = player;
            this.item = item;

        }

        @Override
        public final void onMpegInfo(MpegInfo mpegInfo) {

            this.player.removeDialog(3);
            this.player.clearTrackInfo();

            this.player.infoTitle = this.item.title;

            // A null MpegInfo still shows the dialog, with blank artist, album and year.
            if (mpegInfo != null) {

                this.player.infoArtist = mpegInfo.artist;
                this.player.infoAlbum = mpegInfo.album;
                this.player.infoYear = mpegInfo.year;

            } else {

                this.player.infoArtist = "";
                this.player.infoAlbum = "";
                this.player.infoYear = "";

            }

            // MPEG info supplies no comment, so that row is blank on this path.
            this.player.infoComment = "";
            this.player.infoLocation = this.item.location;

            this.player.applyTrackInfo();
            this.player.trackInfoReady = true;

            this.player.prepareTrackInfoDialog();
            this.player.showDialog(2);

        }

    }

    /**
     * Shows the track info dialog without tag info
     */
    static final class ShowUntaggedTrackInfo implements Runnable {

        final Audioplayer_1596191597_cb6d3d4cb7 player;
        final AudioItem item;

        ShowUntaggedTrackInfo(final Audioplayer_1596191597_cb6d3d4cb7 player, final AudioItem item) {

            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {

            this.player.removeDialog(3);
            this.player.clearTrackInfo();

            this.player.prepareTrackInfoDialog();

            // Only the playlist item's title and the file location are shown; every tag row stays
            // blank.
            this.player.infoTitle = this.item.title;

            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";

            this.player.infoComment = "";
            this.player.infoLocation = this.item.location;

            this.player.applyTrackInfo();
            this.player.trackInfoReady = true;

            this.player.showDialog(2);
        }

    }

    /**
     * Called if get track info failed
     */
    static final class ShowTrackInfoFailure implements Runnable {

        final Audioplayer_1596191597_cb6d3d4cb7 player;

        ShowTrackInfoFailure(final Audioplayer_1596191597_cb6d3d4cb7 player) {

            this.player = player;

        }

        @Override
        public final void run() {
            // Dialog 3, shown during the read, is removed; dialog 2 is neither rebuilt nor shown
            // for the failed track.
            this.player.removeDialog(3);

            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

        }

    }
}

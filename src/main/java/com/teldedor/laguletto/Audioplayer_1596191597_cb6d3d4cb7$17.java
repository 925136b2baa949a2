package com.teldedor.laguletto;

/*
 * Shows the track info dialog with the MPEG info, if any
 */


final class  Audioplayer_1596191597_cb6d3d4cb7$17 implements MpegInfoListener {

    final  Audioplayer_1596191597_cb6d3d4cb7 player;
    final AudioItem item;

    Audioplayer_1596191597_cb6d3d4cb7$17(final  Audioplayer_1596191597_cb6d3d4cb7 player, final AudioItem item) {

        this.player = player;
        this.item = item;

    }

    /**
     * Fills the track info from the MPEG tags, or with empty strings when there are none, then
     * shows dialog 2.
     */
    @Override
    public final void onMpegInfo(MpegInfo mpegInfo) {

        // Dialog 3 is removed first so it is not left open under the info dialog.
        this.player.removeDialog(3);
        this.player.clearTrackInfo();

        this.player.infoTitle = this.item.title;

        // Empty strings stand in for missing tags, so the info fields are never left null.
        if (mpegInfo != null) {

            this.player.infoArtist = mpegInfo.artist;
            this.player.infoAlbum = mpegInfo.album;
            this.player.infoYear = mpegInfo.year;

        } else {

            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";

        }

        this.player.infoComment = "";
        this.player.infoLocation = this.item.location;

        this.player.applyTrackInfo();
        // Set only after applyTrackInfo so the dialog never sees half-filled fields.
        this.player.trackInfoReady = true;

        this.player.prepareTrackInfoDialog();
        this.player.showDialog(2);

    }

}

package com.teldedor.laguletto;

/*
 * Shows the track info dialog without tag info
 */

final class  Audioplayer_1596191597_cb6d3d4cb7$18 implements Runnable {

    final  Audioplayer_1596191597_cb6d3d4cb7 player;
    final AudioItem item;

    Audioplayer_1596191597_cb6d3d4cb7$18(final  Audioplayer_1596191597_cb6d3d4cb7 player, final AudioItem item) {

        this.player = player;
        this.item = item;
    }

    /**
     * Used when no tags can be read; only the title and location are filled in.
     */
    @Override
    public final void run() {

        this.player.removeDialog(3);
        this.player.clearTrackInfo();

        // Unlike the MPEG path, the dialog is prepared before the fields are set.
        this.player.prepareTrackInfoDialog();

        this.player.infoTitle = this.item.title;

        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoYear = "";

        this.player.infoComment = "";
        this.player.infoLocation = this.item.location;

        this.player.applyTrackInfo();
        // Marks the info as ready before dialog 2 is shown.
        this.player.trackInfoReady = true;

        this.player.showDialog(2);
    }

}

package com.teldedor.laguletto;

import android.widget.Toast;

/*
 * Called if get track info failed
 */

final class  Audioplayer_1596191597_cb6d3d4cb7$19 implements Runnable {

    final  Audioplayer_1596191597_cb6d3d4cb7 player;

    Audioplayer_1596191597_cb6d3d4cb7$19(final  Audioplayer_1596191597_cb6d3d4cb7 player) {

        this.player = player;

    }

    /**
     * Closes dialog 3 and shows a long toast instead of the info dialog.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so it does not stay open.
        this.player.removeDialog(3);

        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

}

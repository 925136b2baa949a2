package com.teldedor.laguletto;

/*

 * Receives the comment read for an audio item

 */



final class  Audioplayer_1596191597_cb6d3d4cb7$16 implements VorbisCommentReader.Listener {

    /**
     * Receives the Vorbis comment and result read for one audio item.
     */
    final  Audioplayer_1596191597_cb6d3d4cb7 player;
    final AudioItem item;

    Audioplayer_1596191597_cb6d3d4cb7$16(final  Audioplayer_1596191597_cb6d3d4cb7 player, final AudioItem item) {

        this.player = player;
        this.item = item;

    }

    @Override
    public final void onComment(VorbisComment oggVorbisComment) {

        // The comment is shown for the item this listener was created with.
        Audioplayer_1596191597_cb6d3d4cb7.showVorbisTrackInfo(this.player, this.item, oggVorbisComment);

    }

    @Override
    public final void onResult(final String filePath, final int result) {

        // For these two result codes the path is stored on the player as failedFilePath; other
        // codes leave it unchanged.
        if (result == -3 || result == -1)  {

               this.player.failedFilePath = filePath;

        }

    }

}

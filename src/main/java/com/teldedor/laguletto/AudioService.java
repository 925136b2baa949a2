package com.teldedor.laguletto;

/**
 * The audio side's hold on the playlist: the playlist managers hand it each playlist they load
 * or expand.
 */
final class AudioService {

    /**
     * Volatile, so a playlist set on one thread is seen on others; the last call, load or expand,
     * wins.
     */
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}

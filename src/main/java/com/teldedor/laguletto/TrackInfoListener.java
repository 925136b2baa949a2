package com.teldedor.laguletto;

/**
 * Given the tags of a track, or null when it has none.
 */
interface TrackInfoListener {
    /**
     * trackInfo is null when the track has no tags; check before use.
     */
    void onTrackInfo(TrackInfo trackInfo);
}

package com.teldedor.laguletto;

/**
 * Given the tags of an MPEG track, or null when it has none.
 */
interface MpegInfoListener {
    /**
     * mpegInfo is null for a track without tags; check before use.
     */
    void onMpegInfo(MpegInfo mpegInfo);
}

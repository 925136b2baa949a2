package com.teldedor.laguletto;

import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * The tags of a track that the track info shows.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String genre;

    private TrackInfo(Tag tag) {
        artist = tag.getFirst(FieldKey.ARTIST);
        album = tag.getFirst(FieldKey.ALBUM);
        genre = tag.getFirst(FieldKey.GENRE);
    }

    /**
     * Null for a loaded item whose file has no tags.
     */
    static TrackInfo of(AudioItemResult result) {
        // result must not be null, only its tag. A null here tells listeners the track has no
        // tags.
        return result.tag != null ? new TrackInfo(result.tag) : null;
    }
}

package com.teldedor.laguletto;

import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.IOException;

/**
 * The tags of an MPEG audio file that the track info shows.
 */
final class MpegInfo {

    final String artist;
    final String album;
    final String year;

    private MpegInfo(Tag tag) {
        // Each field holds the tag's first value for its key.
        artist = tag.getFirst(FieldKey.ARTIST);
        album = tag.getFirst(FieldKey.ALBUM);
        year = tag.getFirst(FieldKey.YEAR);
    }

    /**
     * Null for a file without tags; read off the UI thread.
     */
    static MpegInfo read(String filePath) throws IOException {
        // This reads the file and blocks. An IOException passes to the caller.
        Tag tag = AudioItem.readTag(filePath);
        return tag != null ? new MpegInfo(tag) : null;
    }
}

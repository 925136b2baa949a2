package com.teldedor.laguletto;

import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * The comment fields of an Ogg Vorbis file that the track info shows, "" where a field is absent.
 */
final class VorbisComment {

    final String title;
    final String artist;
    final String album;
    final String date;
    final String comment;

    /**
     * tag must not be null, so a file without tags has to be caught before this.
     */
    VorbisComment(Tag tag) {
        title = tag.getFirst(FieldKey.TITLE);
        artist = tag.getFirst(FieldKey.ARTIST);
        album = tag.getFirst(FieldKey.ALBUM);
        // The comment's date is read through the YEAR key.
        date = tag.getFirst(FieldKey.YEAR);
        comment = tag.getFirst(FieldKey.COMMENT);
    }
}

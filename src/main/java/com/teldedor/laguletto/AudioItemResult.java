package com.teldedor.laguletto;

import org.jaudiotagger.tag.Tag;

/**
 * A loaded audio item: its file's tag, null when the file has none or its type has no tags.
 */
final class AudioItemResult {

    final AudioItem item;
    final Tag tag;

    /**
     * The tag is stored as given, null included.
     */
    AudioItemResult(AudioItem item, Tag tag) {
        this.item = item;
        this.tag = tag;
    }
}

package com.teldedor.laguletto;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * One track of a playlist. Its type is a MIME type from the track-types array, and the players
 * choose a tag reader by it.
 */
final class AudioItem {

    /**
     * Compared with equals, so the case must match and there can be no parameters; "audio/ogg;
     * codecs=vorbis" counts as having no tags.
     */
    static final String TYPE_OGG = "audio/ogg";
    static final String TYPE_MPEG = "audio/mpeg";

    final String location;
    final String title;
    final String description;
    final String type;

    AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Only Ogg Vorbis and MPEG tracks are read for tags; any other type shows without them.
     */
    boolean hasTags() {
        return TYPE_OGG.equals(type) || TYPE_MPEG.equals(type);
    }

    /**
     * Reads the tag of the audio file at path with jaudiotagger, which tells the format by the
     * file's extension. Returns null for a file without tags. A missing file throws
     * FileNotFoundException, and one that can't be read as audio an IOException.
     */
    static Tag readTag(String path) throws IOException {
        File file = new File(path);
        // isFile is false for a directory too, which is then reported as a missing file.
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        try {
            return AudioFileIO.read(file).getTag();
        } catch (CannotReadException | TagException | ReadOnlyFileException
                | InvalidAudioFrameException e) {
            // The four library failures become one IOException, with the path as message and the
            // cause kept.
            throw new IOException(path, e);
        }
    }
}

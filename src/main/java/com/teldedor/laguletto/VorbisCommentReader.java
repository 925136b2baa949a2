package com.teldedor.laguletto;

import org.jaudiotagger.tag.Tag;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the Vorbis comment of an Ogg file on the calling thread, which is not to be the UI thread.
 */
final class VorbisCommentReader {

    static final int RESULT_OK = 0;
    static final int RESULT_NO_SUCH_FILE = -1;
    static final int RESULT_UNREADABLE = -3;

    interface Listener {
        void onComment(VorbisComment comment);

        /**
         * Ends each read, with RESULT_OK or the failure's code.
         */
        void onResult(String filePath, int result);
    }

    private VorbisCommentReader() {
    }

    static void read(String filePath, Listener listener) {
        int result = RESULT_OK;
        try {
            Tag tag = AudioItem.readTag(filePath);
            if (tag == null) {
                // A missing tag goes to the IOException catch below, so it ends the read as
                // RESULT_UNREADABLE.
                throw new IOException("No Vorbis comment: " + filePath);
            }
            listener.onComment(new VorbisComment(tag));
        } catch (FileNotFoundException e) {
            result = RESULT_NO_SUCH_FILE;
        } catch (IOException e) {
            result = RESULT_UNREADABLE;
        }
        // Reached on success and on both failures, after onComment when there was one.
        listener.onResult(filePath, result);
    }
}

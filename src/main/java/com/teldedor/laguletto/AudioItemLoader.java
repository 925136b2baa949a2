package com.teldedor.laguletto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio item's file on the calling thread, which is not to be the UI thread: its tag when
 * its type has tags, else only that it is there.
 */
final class AudioItemLoader {

    /**
     * The only codes load reports; a listener tells a missing file from an unreadable one by them.
     */
    static final int STATUS_NO_SUCH_FILE = -1;
    static final int STATUS_UNREADABLE = -3;

    interface Listener {
        void onLoaded(AudioItemResult result);

        /**
         * Tells a failure, by its message and code.
         */
        void onStatus(String message, int code);
    }

    private AudioItemLoader() {
    }

    static void load(AudioItem item, Listener listener) {
        try {
            // Checked for every type, so an untagged item still fails when its file is gone.
            if (!new File(item.location).isFile()) {
                throw new FileNotFoundException(item.location);
            }
            listener.onLoaded(new AudioItemResult(item,
                    item.hasTags() ? AudioItem.readTag(item.location) : null));
        } catch (FileNotFoundException e) {
            // Caught first, as it is also an IOException; readTag's own missing-file case lands
            // here as well.
            listener.onStatus(e.getMessage(), STATUS_NO_SUCH_FILE);
        } catch (IOException e) {
            listener.onStatus(e.getMessage(), STATUS_UNREADABLE);
        }
    }
}

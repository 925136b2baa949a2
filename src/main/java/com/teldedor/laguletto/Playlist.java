package com.teldedor.laguletto;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistFile keeps one in the app's private files as
 * JSON, and Builder makes one from the parallel track arrays of the resources.
 */
class Playlist {

    String id;
    String name;
    String title;
    String description;
    String author;
    String version;
    String coverArt;
    String artwork;
    String summary;
    String category;
    long creationDate;
    /**
     * Final: copies get their own list but share the AudioItem objects.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A shallow copy: a new track list holding the same AudioItem objects.
     */
    private Playlist(Playlist other) {
        this(other.id, other.name);
        title = other.title;
        description = other.description;
        author = other.author;
        version = other.version;
        coverArt = other.coverArt;
        artwork = other.artwork;
        summary = other.summary;
        category = other.category;
        creationDate = other.creationDate;
        tracks.addAll(other.tracks);
    }

    /**
     * Reads or writes one playlist file. open and read(Context, String) read the file, read(Context)
     * and toPlaylist give what was read. A cancel set from another thread, in state or in
     * cancelState, stops the read or write in progress.
     */
    static class PlaylistFile {

        enum State { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        enum CancelState { NONE, CANCEL_REQUESTED, CANCELLED }

        /**
         * Both are volatile, so a cancel set on another thread is seen by the reading or writing
         * one.
         */
        volatile State state = State.PENDING;
        volatile CancelState cancelState = CancelState.NONE;
        /**
         * The file's last-modified time in milliseconds, taken when it is opened.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file whose content is not a playlist
         * leaves the reader failed.
         */
        void open(Context context, String filename) throws IOException {
            // A CANCELLED file stays CANCELLED here, and the read below then stops at once.
            moveTo(State.READING);
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                // Taken only once the file has opened, so a missing file leaves the timestamp as
                // it was.
                timestamp = context.getFileStreamPath(filename).lastModified();
                String line;
                // Checked per line, so a cancel stops a long read between lines.
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
            }
            // A cancelled read skips parsing and leaves the playlist as it was.
            if (isCancelled()) {
                return;
            }
            try {
                playlist = fromJson(new JSONObject(text.toString()));
                moveTo(State.DONE);
            } catch (JSONException e) {
                // A bad file fails without throwing, so callers must check isFailed.
                moveTo(State.FAILED);
            }
        }

        void read(Context context, String filename) throws IOException {
            open(context, filename);
        }

        /**
         * context is unused. This gives what open last parsed, or the playlist given to the
         * constructor.
         */
        Playlist read(Context context) {
            return playlist;
        }

        Playlist toPlaylist(Context context) {
            return read(context);
        }

        /**
         * A cancel that comes before the file is opened leaves the old file as it was, and throws.
         */
        void write(Context context, String filename) throws IOException {
            moveTo(State.WRITING);
            byte[] bytes;
            try {
                // This is serialised before the file is opened, so a JSON error or a cancel leaves
                // the old file whole.
                bytes = toJson(playlist).toString(2).getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException(e);
            }
            if (isCancelled()) {
                throw new InterruptedIOException("Cancelled: " + filename);
            }
            // MODE_PRIVATE truncates the file, replacing it rather than appending.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(bytes);
            }
            moveTo(State.DONE);
        }

        boolean isReading() {
            return state == State.READING;
        }

        boolean isWriting() {
            return state == State.WRITING;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        boolean isCancelled() {
            // Any cancel request counts, so CANCEL_REQUESTED already stops work.
            return state == State.CANCELLED || cancelState != CancelState.NONE;
        }

        /**
         * A cancelled file stays cancelled.
         */
        private void moveTo(State next) {
            if (state != State.CANCELLED) {
                state = next;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                // org.json drops a key put with null, so null fields are left out and read back as
                // null below.
                tracks.put(new JSONObject()
                        .put("location", item.location)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.type));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("author", playlist.author)
                    .put("version", playlist.version)
                    .put("coverArt", playlist.coverArt)
                    .put("artwork", playlist.artwork)
                    .put("summary", playlist.summary)
                    .put("category", playlist.category)
                    .put("creationDate", playlist.creationDate)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // id and tracks are required and throw JSONException when absent. The other fields
            // default to null, creationDate to 0.
            Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null));
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.version = json.optString("version", null);
            playlist.coverArt = json.optString("coverArt", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.summary = json.optString("summary", null);
            playlist.category = json.optString("category", null);
            playlist.creationDate = json.optLong("creationDate");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // Missing track fields other than location read back as "", not null.
                playlist.tracks.add(new AudioItem(track.getString("location"),
                        track.optString("title"), track.optString("description"),
                        track.optString("type")));
            }
            return playlist;
        }
    }

    /**
     * The playlist file under the names that Audioplayer_1596191582_c6c6a22de4_PlaylistManager
     * uses for it.
     */
    static class FactoryPlaylistFile extends PlaylistFile {

        long lastModified;

        FactoryPlaylistFile() {
        }

        FactoryPlaylistFile(Playlist playlist) {
            super(playlist);
        }

        @Override
        void open(Context context, String filename) throws IOException {
            super.open(context, filename);
            // This copies timestamp even when the open was cancelled or failed after the file
            // opened.
            lastModified = timestamp;
        }

        boolean isRunning() {
            return isReading() || isWriting();
        }

        boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * The playlist in the making: its metadata is set on its fields and its tracks added from
     * parallel arrays, and build gives a copy. A cancel from another thread stops the tracks being
     * added, and build then gives null.
     */
    static class Builder extends Playlist {

        private enum Step { PENDING, ADDING, BUILDING, DONE }

        /**
         * Both are volatile, as cancel and the step checks come from other threads.
         */
        private volatile Step step = Step.PENDING;
        private volatile boolean cancelled;

        Builder(String id, String title) {
            // Only the title is set; the name stays null.
            super(id, null);
            this.title = title;
        }

        Builder addTracks(String[] files, String[] titles, String[] descriptions,
                          String[] trackTypes) {
            step = Step.ADDING;
            // The arrays pair by index, so each must be at least as long as files. A cancel stops
            // between tracks and keeps those already added.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Back to PENDING, not DONE, as more tracks may be added before build.
            step = Step.PENDING;
            return this;
        }

        Playlist build() {
            step = Step.BUILDING;
            Playlist playlist = null;
            if (!cancelled) {
                // The copy's track list is its own, so later adds to the builder do not reach it.
                playlist = new Playlist(this);
            }
            step = Step.DONE;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return step == Step.PENDING;
        }

        boolean isRunning() {
            return isAdding() || isBuilding();
        }

        boolean isAdding() {
            return step == Step.ADDING;
        }

        boolean isBuilding() {
            return step == Step.BUILDING;
        }
    }

    /**
     * The builder under the name that the other managers use, given the playlist's name rather
     * than its title.
     */
    static class PlaylistBuilder extends Builder {

        PlaylistBuilder(String id, String name) {
            // Null goes in as the title, so a PlaylistBuilder has a name but no title.
            super(id, null);
            this.name = name;
        }
    }
}

package com.teldedor.laguletto;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The cache items of one cache file, keyed by URI, least recently used first. Past its capacity
 * the least recently used item is dropped and its file deleted in the background. It is saved as
 * JSON in the app's private files, under the cache file's name.
 */
public class AudioCacheMap {

    /**
     * Told the end of each background deletion of a dropped item's file.
     */
    public interface CacheMapListener {
        void onFileDeleted(String key, String filePath, boolean deleted);
    }

    /**
     * With capacity 0 every put is evicted at once, so EMPTY stays empty and its setters change a
     * detached item. New items have no file name, so nothing is deleted.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * A final dot and one to five letters or digits, e.g. ".mp3" or ".ogg"; ".flac?x" would not
     * match before the query is cut.
     */
    private static final Pattern EXTENSION = Pattern.compile("\\.[A-Za-z0-9]{1,5}$");

    /**
     * Both listeners are read without the lock, from the deletion callback and after setState
     * leaves its lock, so they are volatile.
     */
    volatile CacheMapListener mapListener;
    volatile AudioCacheManager.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheMapListener listener) {
        mapListener = listener;
        // Access order (third argument true): get and put move a key to the end, so the eldest is
        // the least recently used. containsKey does not count as a use.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put, putAll included. Example: with capacity 2, putting a third
                // key drops the least recently used one.
                if (size() <= capacity) {
                    return false;
                }
                // The path is taken before the entry leaves. An item without a file name gives "",
                // so no file is deleted.
                deleteFile(eldest.getKey(), getPath(eldest.getValue()));
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        // Runs under the map's lock inside put; only the existence check happens here, and the
        // deletion itself runs on a FileDeleteTask.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean success) {
                    // Read once, so a listener cleared meanwhile is not called.
                    CacheMapListener listener = mapListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The item for key, added when the map has none.
     */
    private CacheItem item(String key) {
        // get, not containsKey, so the lookup also marks the key as recently used. The put below
        // may evict another key.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Each setter goes through item(), which may add the key and evict another, so the lock is
     * held.
     */
    public synchronized void setSize(String key, int sizeBytes) {
        item(key).size = sizeBytes;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * The listener hears of a change only, and outside the lock.
     */
    public void setState(String key, CacheItem.CacheState state) {
        CacheItem.CacheState previous;
        synchronized (this) {
            CacheItem item = item(key);
            previous = item.state;
            item.state = state;
        }
        AudioCacheManager.StatusListener listener = statusListener;
        // The state is reported only when it changes; setting the same state again is silent.
        if (previous != state && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Two separately locked steps, so another thread can briefly see the new size with the old
     * state.
     */
    public void setSizeAndState(String key, int sizeBytes, CacheItem.CacheState state) {
        setSize(key, sizeBytes);
        setState(key, state);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Never null: an unknown key gives CacheItem.empty() and is not added. A known key counts as
     * used.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The item's file in the download folder, or "" while it has no file name.
     */
    public String getPath(String key) {
        return getPath(getItem(key));
    }

    private String getPath(CacheItem item) {
        if (item.fileName == null || item.fileName.length() <= 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * The same name for the same URI, keeping the extension by which tag readers tell the format.
     */
    public String createFileName(String uri) {
        // The query and fragment are cut first, so "a.mp3?x=1" keeps ".mp3"; a URI without an
        // extension gets none. nameUUIDFromBytes hashes the bytes, so the same URI always gives
        // the same name.
        Matcher matcher = EXTENSION.matcher(uri.replaceFirst("[?#].*", ""));
        String extension = matcher.find() ? matcher.group() : "";
        return UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + extension;
    }

    /**
     * Android sets java.io.tmpdir to the app's cache folder, so downloads go to its "audio" folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * Where both maps hold a key, the other map's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock, then put under this one. The two locks are
        // never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> merged;
        synchronized (other) {
            merged = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // The merged keys become the most recently used and may evict this map's own items.
            // The CacheItem objects are now shared by both maps.
            items.putAll(merged);
        }
    }

    synchronized void save(Context context, String name) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The entry set is in least recently used order, which load restores by putting
            // entries in this order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("size", item.size)
                        .put("downloaded", item.downloaded)
                        .put("state", item.state.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the file, so the whole map is rewritten. Changes wait on the lock
        // until the write ends.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A missing file throws FileNotFoundException, and one that is not a saved map an IOException.
     */
    static AudioCacheMap load(Context context, String name) throws IOException {
        StringBuilder text = new StringBuilder();
        // save writes one line. Joining lines without breaks loses nothing in JSON, since breaks
        // inside strings are escaped.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(name), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
        }
        // Uses the service's default capacity, not the saved count. Past it, the first entries
        // read are evicted and their files deleted, with no listener told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = json.getString("fileName");
                item.size = json.getInt("size");
                item.downloaded = json.getBoolean("downloaded");
                // valueOf throws IllegalArgumentException for an unknown name; it is turned into
                // IOException along with the JSON errors.
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                // Put directly without the lock, as the map is not yet shared.
                map.items.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}

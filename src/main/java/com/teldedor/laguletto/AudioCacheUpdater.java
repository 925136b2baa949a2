/*
 * Marks one key as downloaded in a cache file and saves that file, on the IntentService worker
 * thread. The map comes from AudioCacheService when one is registered, else from the file, else is
 * a new empty map when the file is missing. Requests with any other action are dropped with no
 * broadcast. Otherwise a local broadcast ends in SAVED and carries the request's extras, or ends
 * in ERROR and carries just the key.
 */
package com.teldedor.laguletto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: in its registered map
 * when it has one, else in the file itself, and saves it.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.teldedor.laguletto.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.teldedor.laguletto.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.teldedor.laguletto.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.teldedor.laguletto.extra.KEY";
    private static final String EXTRA_PATH = "com.teldedor.laguletto.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Answers the foreground start at once on the main thread, as AudioCacheSaver does, before
        // the request is queued for the worker.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast = new Intent(BROADCAST_PREFIX + "SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a fresh map; a file that is not a saved map
                    // throws IOException and leads to the ERROR broadcast.
                    cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Only the last path segment is stored: a path ending in /audio/x.ogg stores x.ogg,
            // which AudioCacheMap.getPath later joins back onto the download folder.
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            // setState notifies a status listener only when the state actually changes, and a map
            // loaded or created here has no listener set.
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, fileName);
            // The request's extras carry KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT on.
            broadcast.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            // The action is replaced, so the receiver gets ERROR with the key and none of the
            // request's other extras.
            broadcast.setAction(BROADCAST_PREFIX + "ERROR");
            broadcast.putExtra(EXTRA_KEY, key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

/*
 * Runs on the IntentService worker thread, one request at a time. It loads the named cache file
 * into an AudioCacheMap and registers that map with AudioCacheService under the same name. It then
 * sends a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR, naming the file
 * and passing the request's merge-and-delete flag back.
 */
package com.teldedor.laguletto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map and registers it with AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The result word is appended to this prefix, so a missing file ends the action in
     * broadcast.FILE_NOT_FOUND.
     */
    private static final String BROADCAST_PREFIX = "com.teldedor.laguletto.AudioCacheLoader.broadcast.";
    /**
     * The same extra key string as AudioCacheSaver's, so both services' broadcasts name the file
     * under one extra.
     */
    private static final String EXTRA_FILENAME = "com.teldedor.laguletto.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.teldedor.laguletto.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            // Caught before the general IOException because it is a subclass of it; a missing file
            // gets its own action and prints no stack trace.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // The flag defaults to false when the request lacks it, and is echoed unchanged for the
        // receiver to act on after the load.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

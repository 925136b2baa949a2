package com.teldedor.laguletto;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file's name to that file. It is
 * started as a foreground service, so that the write is not stopped half way.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.teldedor.laguletto.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.teldedor.laguletto.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Each start by startForegroundService has to be answered with startForeground; it is done at
     * once, on the main thread, not when the queued work comes up.
     */
    static void startForeground(Service service) {
        // AudioCacheUpdater calls this too, so both services use this notification id and the
        // "audio_cache" channel.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the intent is queued, so a start waiting
        // behind other work is still answered.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Only a map registered with the service is saved. With none, the result is ERROR and no
        // file is written.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action is the prefix followed by SAVED or ERROR. The file name goes back so
        // receivers can match the broadcast to their request.
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

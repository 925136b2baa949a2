/*
 * Keeps one current in-memory audio cache map for the selected file name and drives the work
 * around it by starting other services with intents. FileDownloader fetches items,
 * AudioCacheLoader and AudioCacheSaver read and write whole cache files, and AudioCacheUpdater
 * records downloads tagged with a cache file other than the current one. Their results come back
 * as local broadcasts to four inner receivers, which update the current map and the bookkeeping
 * fields and then republish outcomes as AudioCache broadcasts. Status changes stamp
 * lastChangeTime, and a save runs when that stamp is newer than the start of the last confirmed
 * save. Intents carry only file names, so maps are handed over by name through a static registry.
 */
package com.teldedor.laguletto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a LocalBinder built on this instance, and started clients send the actions
 * handled in onStartCommand. Both routes reach the same methods, such as download and deleteItem.
 * Every method and receiver works on whichever map currentCache holds at that moment.
 */
public class AudioCacheService extends Service
    implements AudioCacheManager {

    /**
     * Static, so it outlives any one service instance and is shared with every caller of
     * registerCache and getCache. It is created on the first registration. A ConcurrentHashMap
     * rejects null keys and values, which is why a null cache removes the entry instead of being
     * stored.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate. Every broadcast helper and receiver sends through it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Empty until a file is selected. setCurrentFile treats the empty name as the first selection
     * and merges the entries gathered so far into the chosen file's map. download and
     * cancelDownload tag their intents with this name so that downloader events can be matched
     * back to it.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight. startSaving drops a second request for the same name, and the
     * saver receiver ignores results for any other name and clears this field when a result is
     * accepted. It starts as null and onCreate sets it to empty.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, matched against loader results in the same way. Loads started by
     * preloadFile do not set it; their results carry the merge flag and take a separate path.
     */
    private String loadingFileName;
    /**
     * A load waiting for the current save to end. Each save outcome (saved, cancelled or error)
     * starts it and clears it, and startLoading clears it when the same name is loaded directly.
     */
    private String pendingLoadFileName = "";
    /**
     * Both stamps use System.currentTimeMillis. lastChangeTime moves on every status change and
     * after a load or merge, while lastSavedTime moves only on a confirmed save. isDirty compares
     * the two.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    // When the save in progress started: a confirmed save covers only the changes made before it.
    private long savingStartTime;
    /**
     * Progress updates are posted under the same id that startForeground uses, so they change the
     * foreground notification instead of adding a second one.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose downloads this service started or that the downloader reported as DOWNLOADING.
     * The field is set to null whenever the set becomes empty, so every reader checks for null,
     * and isPending wraps that check.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground raises not yet matched by a download end. Every decrement is clamped so
     * the count never goes below zero, and reaching zero triggers a dirty save and stopForeground.
     */
    private int foregroundCount;
    /**
     * If set, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheManager.StatusListener externalStatusListener;

    /**
     * Counts the raise before calling startForeground. Every call reuses one notification id, so
     * concurrent downloads share a single notification, and foregroundCount tracks how many
     * downloads are still open.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Capacity passed to every AudioCacheMap this class creates: the initial field, the fresh map
     * in selectCache and the replacement in onCreate.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Ignores null or empty keys. A null cache unregisters the key; otherwise an existing entry
     * under the key is replaced. Example: registerCache("a", m) followed by registerCache("a",
     * null) leaves no entry for "a".
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(key, cache);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration has created the registry, or
     * when nothing is registered under the key. selectCache treats null as a file that still needs
     * loading.
     */
    public static AudioCacheMap getCache(String key) {
        if (key == null || key.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(key);
    }

    /**
     * Records in the private preferences file "AudioCacheService" that fileName needs no preload,
     * and preloadFile reads the same key to skip it. This class only ever writes true, so the flag
     * stays once set. apply returns before the value reaches disk.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences preferences =
                context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        // Example: fileName "old" gives the key "notfound_old", and preloadFile builds the same
        // string.
        String loadNotFoundKey = "notfound_" + fileName;
        editor.putBoolean(loadNotFoundKey, true);
        editor.apply();
    }

    /**
     * Ignores null or empty names and a null cache. It also ignores a second request for the name
     * already being saved, and that request leaves savingStartTime at the first save's start. The
     * intent carries only the name, so the map is put in the static registry under that name
     * before the saver starts.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }
        if (fileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache);
        intent.putExtra("com.teldedor.laguletto.extra.FILENAME", fileName);
        savingFileName = fileName;
        // Stamped when the save is requested. The saver receiver copies this value into
        // lastSavedTime on SAVED, so changes stamped after this moment keep the cache dirty.
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts AudioCacheLoader for fileName unless that name is already loading.
     * AudioCacheLoaderReceiver accepts the outcome only while the name is still loadingFileName,
     * or, for LOADED, while it is still currentFileName.
     */
    final void startLoading(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.teldedor.laguletto.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // A direct load satisfies a deferred load of the same name, so that load must not run
        // again when the current save ends.
        if (fileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * Makes fileName the current cache. If nothing is registered under the name yet, a new map is
     * registered immediately and a load is started; with merge set it takes the entries of the
     * previous current cache, and AudioCacheLoaderReceiver later selects the loaded map, which
     * takes them in turn. Otherwise the registered map takes over this service's listeners, and
     * with merge set it absorbs the entries of the previous current cache first.
     */
    private void selectCache(String fileName, boolean merge) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            AudioCacheMap previous = currentCache;
            // The fresh map gets cacheMapListener through its constructor and cacheStatusListener
            // just below, so both event paths are wired before any entry changes.
            currentCache = new AudioCacheMap(defaultCapacity(), cacheMapListener);
            if (merge && previous != null) {
                currentCache.mergeFrom(previous);
            }
            currentCache.statusListener = cacheStatusListener;
            // Registered before the load starts, so when LOADED arrives, selectCache finds a map
            // under this name: either this placeholder or a map that has since replaced it in the
            // registry.
            registerCache(fileName, currentCache);
            startLoading(fileName);
        } else {
            cache.mapListener = cacheMapListener;
            cache.statusListener = cacheStatusListener;
            // The identity check keeps a map from merging into itself, as when the map registered
            // under the name is already the current one.
            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Like the other item setters below, this delegates to the current map and does nothing after
     * onDestroy has set currentCache to null.
     */
    public void setItemSize(String key, int sizeBytes) {
        if (currentCache != null) {
            currentCache.setSize(key, sizeBytes);
        }
    }

    public void setItemComplete(String key, boolean complete) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, complete);
        }
    }

    public void setItemState(String key, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    public void setItemSizeAndState(String key, int sizeBytes, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setSizeAndState(key, sizeBytes, state);
        }
    }

    /**
     * Returns empty text when no map exists, so callers get no directory rather than null.
     */
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Example: with current name "" and two items already added, setCurrentFile("x") merges them
     * into x's map, starts loading x and saves nothing. A later setCurrentFile("y") registers that
     * map under "x", starts an unconditional save of "x", and then selects "y" without merging. An
     * empty name is ignored.
     */
    public void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // An empty current name means the entries were gathered before any file was
                // chosen. There is no name to save them under, so they are carried into the
                // selected file's map.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(fileName, true);
                    return;
                }
                registerCache(currentFileName, currentCache);
                saveCache(currentFileName);
            }
            // Also reached when currentCache is null after onDestroy; in that case nothing is
            // saved first.
            selectCache(fileName, false);
        }
    }

    /**
     * Starts a background load of another cache file whose entries are merged into the current
     * map, after which that file is deleted. Files marked not found and the current file are
     * skipped. The request leaves loadingFileName alone, and the MERGE_AND_DELETE extra routes its
     * results down the loader receiver's merge path.
     */
    public void preloadFile(String filename) {
        if (filename.length() > 0) {
            boolean loadAlreadyTried = false;
            if (filename.length() > 0) {
                SharedPreferences preferences =
                        getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    String loadNotFoundKey = "notfound_" + filename;
                    loadAlreadyTried = preferences.
                            getBoolean(loadNotFoundKey, false);
                }
            }
            if (!loadAlreadyTried && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.teldedor.laguletto.extra.FILENAME", filename);
                intent.putExtra("com.teldedor.laguletto.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Saves the current map under the given name whether or not it is dirty. saveCurrentCache
     * below saves under currentFileName only when isDirty holds.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, currentCache);
    }

    private void saveCurrentCache() {
        if (isDirty()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Each broadcast helper adds CATEGORY_DEFAULT. An intent filter matches only when it lists
     * every category the intent carries, so receivers of these actions need that category in their
     * filters.
     */
    void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.teldedor.laguletto.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.teldedor.laguletto.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);

    }

    void broadcastDownloaded(String filename, String path) {
        Intent i = new Intent();
        i.setAction("com.teldedor.laguletto.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.teldedor.laguletto.extra.FROM_URI", filename);
        i.putExtra("com.teldedor.laguletto.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    public boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Null-safe: returns false for a null URI or when no download is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }


    void broadcastDeleted(String filename, String path) {
        Intent i = new Intent();
        i.setAction("com.teldedor.laguletto.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.teldedor.laguletto.extra.FROM_URI", filename);
        i.putExtra("com.teldedor.laguletto.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Used for both cancelled saves and cancelled loads; only the file name tells them apart.
     */
    void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.teldedor.laguletto.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.teldedor.laguletto.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(i);

    }

    /**
     * Generic error with an empty FILE extra and no message. broadcastErrorFor below carries both
     * the file and a message under the same action.
     */
    void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.teldedor.laguletto.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.teldedor.laguletto.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    void broadcastErrorFor(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.teldedor.laguletto.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.laguletto.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.teldedor.laguletto.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when an item marked downloaded still has its file on disk and overwrite is
     * false, in place of a new download.
     */
    private void broadcastAlreadyInCache(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.teldedor.laguletto.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.laguletto.extra.FROM_URI", filename);
        intent.putExtra("com.teldedor.laguletto.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * True only when the change is strictly newer. Example: a change at 1000 and a save started at
     * 1200 and confirmed set lastSavedTime to 1200, so the cache is clean. A change stamped 1300
     * while that save ran keeps the cache dirty after the confirmation.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Built once on the application context with channel "audio_cache", which onCreate creates on
     * API 26 and later, and then reused. Values set on a builder persist between builds, so each
     * caller sets the fields it needs before calling build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A set, so a URI added by download and again on the downloader's DOWNLOADING event is stored
     * once.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Matches saver results against savingFileName, so outcomes of an earlier, replaced save are
     * dropped. Every accepted outcome clears savingFileName, which lets the next save of that name
     * start, and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldedor.laguletto.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.teldedor.laguletto.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                // Only a confirmed SAVED updates lastSavedTime, to the time the save started, so
                // changes made while it ran stay dirty. After CANCELLED or ERROR the cache stays
                // dirty and will be saved again.
                lastSavedTime = savingStartTime;
                // Only a confirmed save is republished, under the AudioCache SAVED action with the
                // file name.
                Intent i = new Intent();
                i.setAction("com.teldedor.laguletto.AudioCache.broadcast.SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.teldedor.laguletto.extra.FILENAME", fileName);
                localBroadcastManager.sendBroadcast(i);
                savingFileName = "";
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    startLoading(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            } else if ("com.teldedor.laguletto.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.teldedor.laguletto.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                broadcastCancelled(fileName);
                savingFileName = "";
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    startLoading(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            } else if ("com.teldedor.laguletto.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.teldedor.laguletto.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                // A failed save is reported with the generic error, without the file name.
                broadcastError();
                savingFileName = "";
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    startLoading(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Handles two kinds of loads: those started by preloadFile, flagged with MERGE_AND_DELETE, and
     * ordinary loads started by startLoading. For merge loads, failures only record not-found.
     * Ordinary results are accepted only for loadingFileName, or, for LOADED, for the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldedor.laguletto.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.teldedor.laguletto.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.teldedor.laguletto.extra.MERGE_AND_DELETE", false);
                    // Merge path. Example: current "main", preloaded "old". The map registered
                    // under "old" takes this service's listeners, absorbs the entries of main's
                    // map, becomes current and is registered under "main". The file "old" is then
                    // deleted, marked not found and dropped from the registry, the cache is
                    // stamped dirty, and LOADED is broadcast with "old".
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        // Nothing happens, and no LOADED is broadcast, when the preloaded name is
                        // the current one or no map is registered under it.
                        if (fileName != null && fileName.length() > 0
                                && !fileName.equals(currentFileName)) {
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                cache.mapListener = cacheMapListener;
                                cache.statusListener = cacheStatusListener;
                                if (cache != currentCache && currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;
                                // Registered under the current name so that later lookups of that
                                // name reach the merged map rather than the map it replaced.
                                registerCache(currentFileName, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, and FileDeleteTask runs only when that file
                                // exists.
                                File file = getFileStreamPath(fileName);
                                String absolutePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // The result of removing the merged file is ignored.
                                        }
                                    }).execute(absolutePath);
                                }
                                // Marking the name not found keeps preloadFile from loading this
                                // file again once its contents have been merged.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0
                                        && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Merged entries change the current map, so it is stamped dirty, and
                            // the next save that checks isDirty will write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Ordinary load of the current file. If a different map is now registered
                        // under the name, it takes the placeholder's entries and becomes current.
                        // If the placeholder is still registered, no merge happens. A LOADED for a
                        // name that is no longer current is not handled here.
                        selectCache(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared last, after the loaded map has become current.
                        loadingFileName = "";
                    }
                }
            } else if ("com.teldedor.laguletto.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.teldedor.laguletto.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.teldedor.laguletto.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.teldedor.laguletto.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.teldedor.laguletto.extra.MERGE_AND_DELETE", false);
                // A preloaded file that does not exist is marked so preloadFile skips it from then
                // on, and no error is broadcast for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.teldedor.laguletto.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.teldedor.laguletto.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.teldedor.laguletto.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast. The not-found flag is
                // not set, so preloadFile may try the file again.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receives outcomes from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with a cache file other than the current one. A SAVED outcome with a non-empty key is
     * always republished as DOWNLOADED. Cancelled and failed outcomes are acted on only for URIs
     * still pending, and they produce no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldedor.laguletto.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.laguletto.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String toPath = intent.getStringExtra("com.teldedor.laguletto.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.teldedor.laguletto.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.
                            getParcelableExtra("com.teldedor.laguletto.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // A cancelled autoplay intent is ignored.
                        }
                    }
                }
                // Only a pending URI holds a foreground raise, so only then is the count lowered.
                // The URI is removed first so that a later event for it no longer counts.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    foregroundCount--;
                    // Clamped at zero. When the last open download ends, a dirty cache is saved
                    // and stopForeground(true) removes the notification. The same steps follow
                    // every download end in the receivers below.
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.teldedor.laguletto.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.laguletto.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            } else if ("com.teldedor.laguletto.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.laguletto.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * The AUDIO_CACHE_FILENAME extra names the cache file that was current when the download was
     * requested. An event updates the current map when that file is still current or when the map
     * already holds the URI. This receiver is unregistered in onDestroy before currentCache is
     * cleared, so its contains calls do not meet a null map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String loadedFileName =
                    intent.getStringExtra("com.teldedor.laguletto.extra.AUDIO_CACHE_FILENAME");
            boolean loadedFileIsCurrent =
                    loadedFileName != null && loadedFileName.equals(currentFileName);
            // A plain if rather than else-if, but the DOWNLOADING action matches none of the
            // branches below, so at most one branch runs.
            if ("com.teldedor.laguletto.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.laguletto.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (loadedFileIsCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.teldedor.laguletto.extra.TO_PATH");
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding the URI here lets later CANCELLED or ERROR events count it even
                        // if download did not add it, and the set keeps a single copy.
                        addPendingDownload(fromUri);
                        Intent i = new Intent();
                        i.setAction("com.teldedor.laguletto.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.teldedor.laguletto.extra.FROM_URI", fromUri);
                        i.putExtra("com.teldedor.laguletto.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            }
            if ("com.teldedor.laguletto.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.laguletto.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (loadedFileIsCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.teldedor.laguletto.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.teldedor.laguletto.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.
                                    getParcelableExtra("com.teldedor.laguletto.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // A cancelled autoplay intent is ignored.
                                }
                            }
                        }
                        // Read before the URI is removed from pendingDownloads below. In the other
                        // order isPending would be false, and pending downloads of another cache
                        // file would never lower the count.
                        boolean foreground = loadedFileIsCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (foreground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // This block also runs after the one above when a download tagged with another
                    // cache file has a URI the current map also holds. In that case the current
                    // map is updated and the download is also forwarded to the updater.
                    if (!loadedFileIsCurrent) {
                        // The download belongs to another cache file: let the updater record it there.
                        String toPath = intent.getStringExtra("com.teldedor.laguletto.extra.TO_PATH");
                        if (loadedFileName != null && loadedFileName.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            // The updater intent copies every extra of the downloader's event,
                            // including the autoplay ones. It then sets the cache file name, KEY
                            // and PATH explicitly and is started with startForegroundService.
                            Intent i = new Intent("com.teldedor.laguletto.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.teldedor.laguletto.extra.AUDIO_CACHE_FILENAME", loadedFileName);
                            i.putExtra("com.teldedor.laguletto.extra.KEY", fromUri);
                            i.putExtra("com.teldedor.laguletto.extra.PATH", toPath);
                            ContextCompat.
                                    startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.teldedor.laguletto.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.laguletto.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (loadedFileIsCurrent || currentCache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.teldedor.laguletto.extra.PROGRESS_BYTES",
                                0);
                        long totalBytes = intent.getLongExtra("com.teldedor.laguletto.extra.TOTAL_BYTES",
                                0);
                        String toPath = intent.getStringExtra("com.teldedor.laguletto.extra.TO_PATH");
                        // The notification text is the last path segment of TO_PATH, split at '/'
                        // or, if there is none, at '\'. Example: "/files/audio/song.mp3" gives
                        // "song.mp3". A path without separators is used whole, and a missing path
                        // gives empty text.
                        String fileName = "";
                        if (toPath != null) {
                            fileName = toPath;
                            int slashPos = fileName.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = fileName.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                fileName = fileName.substring(slashPos + 1);
                            }
                        }
                        // Byte counts are narrowed to int for setProgress. When the extras are
                        // absent they default to 0, giving setProgress(0, 0, false).
                        Notification notification = getNotificationBuilder().
                                setContentText(fileName).
                                setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posted under the foreground notification's id, so it updates that
                        // notification.
                        notificationManager.
                                notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.teldedor.laguletto.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.teldedor.laguletto.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (loadedFileIsCurrent || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        // As with DOWNLOADED, an event tagged with the current file lowers the
                        // count even when the URI is no longer pending, and clamping keeps the
                        // count at zero or above.
                        if (loadedFileIsCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.teldedor.laguletto.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.laguletto.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (loadedFileIsCurrent || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage =
                                intent.getStringExtra("com.teldedor.laguletto.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader travels in the FILE extra;
                        // otherwise the generic error is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.teldedor.laguletto.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.teldedor.laguletto.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        if (loadedFileIsCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Declared before currentCache because field initializers run in textual order. The map built
     * in the currentCache initializer receives this listener, which would still be null if it were
     * declared later. A failed deletion is reported with a formatted message naming the path.
     */
    private AudioCacheMap.CacheMapListener cacheMapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public void onFileDeleted(String key, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Has no status listener yet, because cacheStatusListener is initialized after this line;
     * onCreate attaches it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(), cacheMapListener);

    private AudioCacheManager.StatusListener cacheStatusListener =
            new AudioCacheManager.StatusListener() {
                @Override
                public void onStatusChanged(String fileName, CacheItem.CacheState state) {
                    // Apart from loads and merges, this stamp is the only thing that makes the
                    // cache dirty, so every conditional save depends on it.
                    lastChangeTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.teldedor.laguletto.AudioCache.broadcast.STATUS_CHANGE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The state travels as its enum name, so receivers compare strings.
                    i.putExtra("com.teldedor.laguletto.extra.STATUS", state.name());
                    i.putExtra("com.teldedor.laguletto.extra.FILE", fileName);
                    localBroadcastManager.sendBroadcast(i);
                    if (externalStatusListener != null) {
                        externalStatusListener.onStatusChanged(fileName, state);
                    }
                }
            };

    /**
     * These queries answer from the current map. Without a map they fall back to false,
     * CacheItem.empty() or empty text.
     */
    public boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    public CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isDownloaded(key);
        }
        return false;
    }

    public String getItemPath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    public String getItemFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }
        return "";
    }

    /**
     * Returns true when the key is non-empty, NetworkChecker reports a network and the current map
     * marks the key downloaded; the deletion itself may finish later. An existing file is deleted
     * through FileDeleteTask and the outcome is broadcast. A missing file is only marked not
     * downloaded and READY, with no broadcast. An empty stored path returns true with nothing
     * changed.
     */
    public boolean deleteItem(String key) {
        if (currentCache != null && key != null && key.length() > 0 && NetworkChecker.isAvailable()) {
            if (currentCache.isDownloaded(key)) {
                String path = currentCache.getPath(key);
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                if (success) {
                                    currentCache.setDownloaded(key, false);
                                    currentCache.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorFor(key, getString(R.
                                            string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        currentCache.setDownloaded(key, false);
                        currentCache.setState(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; other states do nothing. The request goes to
     * FileDownloader tagged with the current file name and a timestamp. Any CANCELLED event it
     * sends back is handled by FileDownloaderReceiver, which sets the state and balances the
     * foreground count.
     */
    public void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentCache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED
                    || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.teldedor.laguletto.FileDownloader.action.CANCEL",
                        null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.teldedor.laguletto.extra.FROM_URI", fromUri);
                intent.putExtra("com.teldedor.laguletto.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.teldedor.laguletto.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Already pending URIs return true without another request. Foreground is entered only where
     * a download is started, so each raise of foregroundCount has a matching decrement when the
     * download ends.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite false, an item marked downloaded whose file still exists is only set
            // READY and announced as already cached. If the file is gone, the item is downloaded
            // again when a network is available.
            if (!overwrite && currentCache.isDownloaded(fromUri)) {
                String path = currentCache.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            // Without a network the method returns false and leaves the item's state as it was.
            if (NetworkChecker.isAvailable()) {
                currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
                File dirFile = new File(currentCache.getDirectory());
                // Creates the cache directory so that toPath has a parent; the result of mkdirs is
                // not checked.
                dirFile.mkdirs();
                // The file name must be stored before getPath, which builds toPath from it.
                String downloadInternalFileName = currentCache.createFileName(fromUri);
                currentCache.setFileName(fromUri, downloadInternalFileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.teldedor.laguletto.extra.FROM_URI", fromUri);
                String toPath = currentCache.getPath(fromUri);
                intent.putExtra("com.teldedor.laguletto.extra.TO_PATH", toPath);
                intent.putExtra("com.teldedor.laguletto.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.teldedor.laguletto.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.teldedor.laguletto.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.teldedor.laguletto.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.teldedor.laguletto.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                // The overwrite argument only decides whether the already-cached check above is
                // skipped; the downloader always receives false here.
                intent.putExtra("com.teldedor.laguletto.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.teldedor.laguletto.extra.UNACCEPTABLE_MIME_TYPES", list);

                // Foreground is raised before the download service starts and before the URI
                // becomes pending, which matches the decrement each outcome receiver makes for
                // pending URIs.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The broadcast manager must exist before the receivers register. The initial map also gets
     * cacheStatusListener here, because field order left it without one.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. This low-importance channel plays no sound, is
        // hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared AudioCacheMap.EMPTY instance, so the status
        // listener below is not attached to EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCapacity(), cacheMapListener);
        }
        currentCache.statusListener = cacheStatusListener;
        // The null checks pair with onDestroy, which unregisters each receiver and sets it back to
        // null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldedor.laguletto.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.teldedor.laguletto.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.teldedor.laguletto.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.teldedor.laguletto.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.teldedor.laguletto.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldedor.laguletto.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.teldedor.laguletto.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.teldedor.laguletto.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // In-flight names start empty alongside their receivers, and onDestroy clears them
                // again.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldedor.laguletto.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.teldedor.laguletto.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.teldedor.laguletto.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.teldedor.laguletto.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldedor.laguletto.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.teldedor.laguletto.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.teldedor.laguletto.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before currentCache is set to null, so no event handler runs
     * against a missing map. A save of a dirty cache is still started, and the map is then
     * detached from this service's listeners.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Does nothing when currentFileName is empty, because startSaving ignores empty names.
        saveCurrentCache();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.mapListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * This override and onLowMemory only defer to the superclass; neither starts a save.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action. An unknown action falls through to the return without
     * doing anything.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.teldedor.laguletto.AudioCache.action.START")) {
            // Starting the service is all this action does.
        } else if (action.equals("com.teldedor.laguletto.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.teldedor.laguletto.extra.FILENAME");
            // A missing or empty name falls back to the current file. saveCache then saves the
            // current map under the resulting name, and startSaving ignores the request if the
            // name is still empty.
            if ((fileName == null || fileName.length() <= 0) && currentFileName != null
                    && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when isDirty holds; otherwise it always
            // runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.teldedor.laguletto.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.teldedor.laguletto.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.teldedor.laguletto.extra.FILENAME");
            if ((fileName == null || fileName.length() <= 0) && currentFileName != null
                    && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // startLoading ignores the request when the name is empty or already loading.
            startLoading(fileName);
        } else if (action.equals("com.teldedor.laguletto.AudioCache.action.SET_ITEM")) {
            // Nothing is done for this action.
        } else if (action.equals("com.teldedor.laguletto.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.teldedor.laguletto.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.teldedor.laguletto.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.teldedor.laguletto.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.
                    getParcelableExtra("com.teldedor.laguletto.extra.AUTOPLAY_INTENT");
            // Follows the same path as a bound client's download call; the boolean result is
            // dropped.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.teldedor.laguletto.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.teldedor.laguletto.extra.FROM_URI");
            // The result is dropped here. The outcome of an actual file deletion arrives as a
            // DELETED or error broadcast.
            deleteItem(fromUri);
        }
        // START_NOT_STICKY: if the process is killed while the service is started, the system does
        // not recreate it unless new start requests are pending.
        return START_NOT_STICKY;
    }
}

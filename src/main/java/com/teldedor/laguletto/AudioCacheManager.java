package com.teldedor.laguletto;

/**
 * What AudioCacheService is to its clients: the keeper of the downloaded audio of each cache file.
 */
public interface AudioCacheManager {

    /**
     * Told each change of an item's state.
     */
    interface StatusListener {
        /**
         * Called only when setState changes the state, and outside the map's lock.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}

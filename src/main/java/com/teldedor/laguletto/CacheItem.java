package com.teldedor.laguletto;

/**
 * One cached URI: the local file its audio is downloaded to, its size and its state.
 */
public class CacheItem {

    /**
     * A new item is READY; the other states are set elsewhere.
     */
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    int size;
    boolean downloaded;
    /**
     * empty() relies on this default, with file name "", size 0, not downloaded.
     */
    CacheState state = CacheState.READY;

    /**
     * An item for a URI the cache does not hold: no file, not downloaded, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

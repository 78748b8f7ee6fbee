/*
 * All fields are serialized with the map by AudioCacheSaver and read back by AudioCacheLoader, so
 * status, progress and paths survive a restart.
 */
package com.beltenor;

import java.io.Serializable;

/**
 * One track of the offline cache, keyed by its URL in an AudioCacheMap.
 */
public class CacheItem implements Serializable
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String filePath;
    String tempPath = "";
    Status status = Status.READY;
    int progress;
    /**
     * True while the track's file is in the cache: set by a DOWNLOADED broadcast, cleared by a
     * delete.
     */
    boolean flag;

    CacheItem(String filePath)
    {
        this.filePath = filePath;
    }

    /**
     * An item of no track, for callers that expect an item where none is held.
     */
    public static CacheItem empty()
    {
        // Each call makes a new item, so a caller that writes to it changes nothing stored.
        return new CacheItem("");
    }
}

/*
 * Declares the calls that bound clients make on the offline cache, and the listener through which
 * a map reports each status change.
 */
package com.beltenor;

/**
 * The offline cache as its bound callers use it; AudioCacheService implements it.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status newStatus);
    }

    void setCurrentFile(String path);

    boolean downloadFile(String key);

    boolean isCached(String key);

    String getFilePath(String key);
}

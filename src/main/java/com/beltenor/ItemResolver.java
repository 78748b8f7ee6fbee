/*
 * Turns an AudioItem into a ResolvedItem and reports the outcome through a Callback. Each resolve
 * call answers exactly once, synchronously, on the caller's thread. The checks run in a fixed
 * order: empty URL, then the cache, then connectivity, so a cached track resolves even when the
 * device is offline.
 */
package com.beltenor;

import java.io.File;

/**
 * Resolves an AudioItem to what can be played: the cached file when the offline cache holds the
 * track with its file present, else the item's URL while the device is online.
 */
public class ItemResolver
{
    /**
     * The item has no URL.
     */
    static final int ERROR_NO_URL = -2;
    /**
     * The device is offline and the track is not cached.
     */
    static final int ERROR_OFFLINE = -3;

    public interface Callback
    {
        void onResolved(ResolvedItem audioItem);

        void onError(String url, int reason);
    }

    private final AudioCacheApi cache;

    /**
     * @param cache The bound offline cache, or null while it is not bound
     */
    public ItemResolver(AudioCacheApi cache)
    {
        this.cache = cache;
    }

    /**
     * Example: an item with URL u that the cache flags, but whose file was removed, fails the
     * cache test. It then resolves to u itself when NetworkUtils.isOnline is true, and gives
     * ERROR_OFFLINE otherwise.
     */
    public void resolve(AudioItem item, Callback callback)
    {
        final String url = item.url;
        // Null and the empty string both count as no URL, and onError receives that null or empty
        // url unchanged.
        if (url == null || url.length() == 0)
        {
            callback.onError(url, ERROR_NO_URL);
        }
        else if (cache != null && cache.isCached(url) && new File(cache.getFilePath(url)).exists())
        {
            callback.onResolved(new ResolvedItem(cache.getFilePath(url)));
        }
        else if (NetworkUtils.isOnline())
        {
            callback.onResolved(new ResolvedItem(url));
        }
        else
        {
            callback.onError(url, ERROR_OFFLINE);
        }
    }
}

/*
 * Every accessor locks the map itself, which is also the lock AudioCacheSaver and mergeFrom take
 * to copy items. Setters go through item(), so writing any field for a new key first makes its
 * item, evicting if full, while getters use getItem and never create one. Status changes reach
 * statusListener after the lock is released; deletions of dropped files run on a FileDeleter and
 * report to deleteListener later. The LinkedHashMap's insertion order is the age order, and
 * updating an existing key does not move it.
 */
package com.beltenor;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by track URL, oldest first. An item is made on the first set
 * for its key; making one past the map's size drops the oldest item and deletes its file, with the
 * outcome told to the DeleteListener.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * Marks a map that was replaced or cleared.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Guarded by this map; AudioCacheSaver writes it from its worker thread.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private final int size;
    /**
     * Both listeners are read without the lock, in setStatus and in the deleter's callback;
     * volatile makes a newly set listener visible there.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    public AudioCacheMap(int size, DeleteListener deleteListener)
    {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isCached(String key)
    {
        // For an unknown key this reads the flag of a new empty item, which is false.
        return getItem(key).flag;
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // Unknown keys get a fresh CacheItem.empty() that is not stored, so changes made to it are
        // lost; setters must use item() instead.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        synchronized (this)
        {
            // item() may create the item and drop the oldest one, so even a status write can start
            // a file deletion.
            item(key).status = status;
        }
        // Called outside the lock: the service's listener broadcasts.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status)
    {
        // Two separate locks: a reader between the calls can see the new progress with the old
        // status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setFlag(String key, boolean flag)
    {
        item(key).flag = flag;
    }

    public String getDirectory()
    {
        // Each call builds the path from the external storage root; the directory itself is not
        // created here.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        if (item != null)
        {
            // A stored item's path wins over the generated one, which is how a path set later, as
            // AudioCacheUpdater does, sticks.
            return item.filePath;
        }
        // A hash of the whole URL keeps tracks of one file name on different servers apart.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" +
                AudioCacheService.getFileName(key)).getPath();
    }

    public String generateTempPath(String key)
    {
        // Example: for a file path ending in abc_song.mp3 the temp path ends in abc_song.mp3.tmp;
        // it follows the stored path when the item exists.
        return getFilePath(key) + ".tmp";
    }

    public synchronized void setTempPath(String key, String path)
    {
        item(key).tempPath = path;
    }

    public synchronized String getTempPath(String key)
    {
        return getItem(key).tempPath;
    }

    /**
     * Takes in the other map's items; where both hold a key, the other map's item wins.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> merged;
        synchronized (other)
        {
            // The other map's items are copied under its own lock and merged under this one, so
            // the two locks are never held together and two maps merging into each other cannot
            // deadlock.
            merged = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : merged.entrySet())
            {
                // item() runs first so that a new key passes the size check and may drop the
                // oldest item; the put then replaces the made item with the other map's item at
                // the same position.
                item(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            // isEmpty lets the first item in whatever the size; with size 0, as for EMPTY, each
            // later new key drops the one before. Example: size 3 holding a, b, c, a new key d
            // drops a, leaving b, c, d.
            if (!items.isEmpty() && items.size() >= size)
            {
                // The first key in iteration order is the one inserted earliest.
                drop(items.keySet().iterator().next());
            }
            item = new CacheItem(getFilePath(key));
            items.put(key, item);
        }
        return item;
    }

    private void drop(final String key)
    {
        // The item leaves the map at once, under the caller's lock; only the file deletion is
        // deferred.
        final String path = items.remove(key).filePath;
        // A file that does not exist is skipped, so no delete result is reported for it.
        if (new File(path).exists())
        {
            new FileDeleter(new FileDeleter.DeleteCallback()
            {
                @Override
                public void onFinished(boolean result)
                {
                    DeleteListener listener = deleteListener;
                    if (listener != null)
                    {
                        listener.onDeleteResult(key, path, result);
                    }
                }
            }).execute(path);
        }
    }
}

/*
 * Runs on the IntentService worker thread, one request at a time. The static read builds a fresh
 * map from the serialized item map and is shared with AudioCacheUpdater, which falls back to it
 * when no map is registered. onHandleIntent registers the map only after a whole read succeeds, so
 * a missing or broken file leaves the registry as it was.
 */
package com.beltenor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap, registers it with AudioCacheService
 * under that name and broadcasts LOADED; FILE_NOT_FOUND or ERROR when it cannot. Each broadcast
 * echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @SuppressWarnings("unchecked")
    static AudioCacheMap read(Context context, String filename) throws IOException
    {
        // The map gets the service's cache size but no delete listener, and stays local to this
        // call until registerCache hands it over.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename)))
        {
            // putAll bypasses item(), so the size limit is not applied here: a file holding more
            // items than the cache size loads them all, and the next new key drops only the oldest
            // one.
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        }
        catch (ClassNotFoundException | ClassCastException e)
        {
            // Wrapping both in IOException lets callers handle a wrong or unreadable class with
            // the same catch as a failed read.
            throw new IOException(e);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String outcome = "LOADED";
        try
        {
            final String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
            AudioCacheService.registerCache(filename, read(this, filename));
        }
        catch (FileNotFoundException e)
        {
            // Reached when openFileInput finds no such file; this catch must come before the
            // IOException one because FileNotFoundException is its subclass.
            outcome = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            outcome = "ERROR";
        }
        // Copying all the request's extras, rather than naming them, is what carries them back;
        // only the last part of the action tells the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.example.bts_songs_offline.AudioCacheLoader.broadcast." + outcome)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}

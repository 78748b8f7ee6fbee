/*
 * Runs on the IntentService worker thread in the foreground, like AudioCacheSaver. When the named
 * map is registered it updates that live map, so its status listener fires; otherwise it reads the
 * file into a fresh map of its own. Either way the whole map is then written back with
 * AudioCacheSaver.write, and any read or write failure becomes ERROR.
 */
package com.beltenor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that finished for a cache file that is no longer current: SET_DOWNLOADED
 * marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map, else
 * the file) and saves it. It broadcasts SAVED or ERROR with the request's extras, so KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT go back to AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA = "com.example.bts_songs_offline.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is dropped with no broadcast at all.
        if (!"com.example.bts_songs_offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        String outcome = "SAVED";
        try
        {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                // A missing file throws FileNotFoundException, an IOException, so the outcome is
                // ERROR and nothing is written.
                map = AudioCacheLoader.read(this, filename);
            }
            // setFlag runs first because it creates the item through item(); without it, getItem
            // below would return an unstored empty item and the path would be lost.
            map.setFlag(key, true);
            map.getItem(key).filePath = intent.getStringExtra(EXTRA + "PATH");
            // setStatus goes last so a listener hears of DOWNLOADED only after the flag and path
            // are set.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            outcome = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.example.bts_songs_offline.AudioCacheUpdater.broadcast." + outcome)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}

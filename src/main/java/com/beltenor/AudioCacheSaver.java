/*
 * Serializes a registered map on the IntentService worker thread and reports the result by local
 * broadcast. The static write is shared with AudioCacheUpdater; the item map is copied and written
 * while holding the map's lock, so the map's synchronized setters on other threads wait until the
 * file is written. A filename with no registered map gives ERROR without touching the file.
 */
package com.beltenor;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;

/**
 * Writes the map that AudioCacheService has registered under FILENAME to the app-private file of
 * that name, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    static final String EXTRA_FILENAME = "com.example.bts_songs_offline.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must go to the foreground; the channel is
     * AudioCacheService's.
     */
    static void startForeground(Service service)
    {
        // Both AudioCacheSaver and AudioCacheUpdater pass the same notification id here, so they
        // show one and the same notification.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE replaces any existing file of that name, so each save writes the whole map
        // afresh.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))
        {
            synchronized (map)
            {
                // The copy is a plain LinkedHashMap, the type AudioCacheLoader reads back and
                // casts to a Map.
                out.writeObject(new LinkedHashMap<String, CacheItem>(map.items));
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs once per service instance, before the first intent is handled, so the
        // foreground call always comes first.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String outcome = "ERROR";
        // No registered map under this name means the outcome stays ERROR.
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null)
        {
            try
            {
                write(this, filename, map);
                outcome = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.example.bts_songs_offline.AudioCacheSaver.broadcast." + outcome)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }
}

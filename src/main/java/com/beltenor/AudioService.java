/*
 * Each PLAY start command replaces the current MediaPlayer with a new one that starts itself once
 * asynchronous preparation finishes. The playlist field holds the last playlist the managers
 * handed over; being static, it outlives any one service instance.
 */
package com.beltenor;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a track, a file or a URL, with Android's MediaPlayer. The playlist managers hand it each
 * playlist they load or expand.
 */
public class AudioService extends Service
{
    static final String ACTION_PLAY = "com.beltenor.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.beltenor.AudioService.extra.PATH";

    private static volatile Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_PLAY.equals(intent.getAction()))
        {
            play(intent.getStringExtra(EXTRA_PATH));
        }
        // START_NOT_STICKY: the service is not recreated after its process is killed, so playback
        // cut off that way stays stopped.
        return START_NOT_STICKY;
    }

    private void play(String path)
    {
        // Releasing first keeps a single player at a time; a new PLAY cuts off the track in
        // progress.
        release();
        player = new MediaPlayer();
        try
        {
            player.setDataSource(path);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer)
                {
                    mediaPlayer.start();
                }
            });
            // prepareAsync returns at once, so a URL source does not block the main thread;
            // playback begins in onPrepared.
            player.prepareAsync();
        }
        catch (IOException e)
        {
            // A source that cannot be set leaves no player behind.
            release();
        }
    }

    private void release()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy()
    {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}

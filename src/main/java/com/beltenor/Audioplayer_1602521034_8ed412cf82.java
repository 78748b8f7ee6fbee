/*
 * Keeps the track list in step with the playlist manager's broadcasts and acts on taps through the
 * bound cache service. onCreate registers the receiver, starts and binds the cache service and
 * then asks for the saved playlist; a not-loaded reply builds the default one from resources and
 * expands it. Playing and track info both go through ItemResolver first: a resolved path is sent
 * to AudioService or read for metadata on a worker thread. trackInfoRequest marks the one live
 * request, whose answer comes back on the UI thread to fill the info fields shown in dialog 2,
 * while dialog 3 shows progress.
 */
package com.beltenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen. It lists the current playlist's tracks: a tap on a row plays its track, and
 * each row can show its track info or download it for offline play.
 */
public class Audioplayer_1602521034_8ed412cf82 extends Activity
{
    private static final String PLAYLIST_FILENAME = "playlist";
    private static final String CACHE_FILENAME = "audio_cache";
    /**
     * The playlist manager's actions are this prefix followed by action. or broadcast. and a name.
     */
    private static final String PLAYLIST_MANAGER = Audioplayer_1602521034_8ed412cf82_PlaylistManager.getActionPrefix();
    private static final String PLAYLIST_EXTRA = "com.sample_bts_songs_offline.PlaylistManager.extra.";

    /**
     * Set by ResolvedItemPlayer when resolving a track fails for one of two reasons.
     */
    String failedUrl;
    /**
     * The info fields feed R.string.track_info_text in refreshTrackInfo, in this order: title,
     * artist, album, genre, comment, URL.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoUrl = "";
    boolean trackInfoAvailable;
    /**
     * Holds the one live track info request; a worker thread whose own reference no longer matches
     * drops its answer.
     */
    private Thread trackInfoRequest;
    /**
     * Dialog 2 as last built by onCreateDialog, or null after resetTrackInfoDialog.
     */
    private AlertDialog trackInfoDialog;
    /**
     * Null until the cache service connects and after it disconnects; callers either check it or
     * pass it on as it is.
     */
    private AudioCacheApi audioCache;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // With no saved playlist the default one is built; LOADED and EXPANDED both refill the
            // list from the manager's current playlist.
            if ((PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
            {
                expandNewPlaylist();
            }
            else
            {
                // The list is replaced, not merged, so it shows exactly the current playlist's
                // tracks.
                tracks.clear();
                tracks.addAll(Audioplayer_1602521034_8ed412cf82_PlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is taken to be AudioCacheService's ServiceBinder; the cast is unchecked.
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The cache file is chosen as soon as the connection exists; download taps before that
            // are ignored by the null check in the row's listener.
            audioCache.setCurrentFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioCache = null;
        }
    };

    private final RecyclerView.Adapter<Row> adapter = new RecyclerView.Adapter<Row>()
    {
        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new Row(getLayoutInflater().inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(Row row, int position)
        {
            // The item is captured per bind, so a recycled row's listeners act on the track it now
            // shows.
            final AudioItem item = tracks.get(position);
            row.title.setText(item.title);
            row.description.setText(item.description);
            row.itemView.setOnClickListener(v -> play(item));
            row.info.setOnClickListener(v -> showTrackInfo(item));
            row.download.setOnClickListener(v -> {
                // A tap before the cache service connects does nothing.
                if (audioCache != null)
                {
                    audioCache.downloadFile(item.url);
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return tracks.size();
        }
    };

    static final class Row extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final View info;
        final View download;

        Row(View view)
        {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            info = view.findViewById(R.id.info);
            download = view.findViewById(R.id.download);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView list = findViewById(R.id.tracks);
        // The span count comes from resources, so it can differ by screen configuration.
        list.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.span_count)));
        list.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started below, so the load's reply cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Started as well as bound, so that downloads go on when the player is gone.
        startService(new Intent("com.example.bts_songs_offline.AudioCache.action.START", null, this,
                AudioCacheService.class));
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives later on the
        // main thread.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The playlist load is asked for last; its outcome comes back as a broadcast to
        // playlistReceiver.
        startService(Audioplayer_1602521034_8ed412cf82_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        // Clearing the request first makes any answer still queued for the UI thread be dropped
        // once the activity is gone.
        stopTrackInfoRequest(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Unbinding leaves the service running, since it was also started.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * With no saved playlist, the one that the resources describe is made current, expanded and
     * saved.
     */
    private void expandNewPlaylist()
    {
        // The resources give the playlist's id, name, server and path; its tracks come from the
        // arrays passed with EXPAND.
        Playlist playlist = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name));
        playlist.server = getString(R.string.playlist_server);
        playlist.path = getString(R.string.playlist_path);
        Audioplayer_1602521034_8ed412cf82_PlaylistManager.setCurrentPlaylist(playlist);
        // The FILENAME extra is PLAYLIST_FILENAME, the same name onCreate asks the manager to
        // load.
        startService(new Intent(PLAYLIST_MANAGER + "action.EXPAND", null, this,
                Audioplayer_1602521034_8ed412cf82_PlaylistManager.class)
                .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME)
                .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void play(AudioItem item)
    {
        // audioCache may still be null here; the resolver gets it as it is, and the outcome comes
        // back through ResolvedItemPlayer.
        new ItemResolver(audioCache).resolve(item, new ResolvedItemPlayer(this, item));
    }

    static void handleResolvedItem(Audioplayer_1602521034_8ed412cf82 player, AudioItem item, ResolvedItem resolved)
    {
        // resolved.path is passed as is; AudioService hands it to MediaPlayer.setDataSource.
        player.startService(new Intent(AudioService.ACTION_PLAY, null, player, AudioService.class)
                .putExtra(AudioService.EXTRA_PATH, resolved.path));
    }

    /**
     * Fetches the track info from what the item resolves to; where it resolves to nothing, the
     * item alone is shown.
     */
    private void showTrackInfo(final AudioItem item)
    {
        new ItemResolver(audioCache).resolve(item, new ItemResolver.Callback()
        {
            @Override
            public void onResolved(ResolvedItem resolved)
            {
                // A resolved path goes on to the metadata request; the error case skips it and
                // shows what the item alone gives.
                requestTrackInfo(item, resolved.path);
            }

            @Override
            public void onError(String url, int reason)
            {
                new ItemInfoFiller(Audioplayer_1602521034_8ed412cf82.this, item).run();
            }
        });
    }

    private void requestTrackInfo(AudioItem item, final String source)
    {
        // Any earlier request is orphaned, not interrupted: its thread runs to the end and its
        // answer is dropped.
        stopTrackInfoRequest(this);
        // Dialog 3 is the waiting dialog; the filler and failure paths each remove it.
        showDialog(3);
        // Listener and failure are made here on the UI thread and only run there, through
        // runOnUiThread.
        final TrackInfoListener listener = new TrackInfoFiller(this, item);
        final Runnable failure = new TrackInfoFailure(this);
        trackInfoRequest = new Thread()
        {
            @Override
            public void run()
            {
                // The thread's own reference, kept so the UI thread can tell whether this request
                // is still the live one.
                final Thread request = this;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try
                {
                    // The form with a headers map, here empty, accepts a network URL as well as a
                    // file path.
                    retriever.setDataSource(source, new HashMap<String, String>());
                    final TrackInfo info = new TrackInfo(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                    // Compared on the UI thread, where trackInfoRequest is written, so a stop or a
                    // newer request between extraction and delivery discards this answer.
                    runOnUiThread(() -> {
                        if (trackInfoRequest == request)
                        {
                            listener.onTrackInfo(info);
                        }
                    });
                }
                catch (RuntimeException e)
                {
                    // setDataSource throws IllegalArgumentException, a RuntimeException, for a
                    // source it cannot open; failure then removes dialog 3 and shows a toast.
                    runOnUiThread(() -> {
                        if (trackInfoRequest == request)
                        {
                            failure.run();
                        }
                    });
                }
                finally
                {
                    try
                    {
                        // Released in every case, even when the answer is dropped.
                        retriever.release();
                    }
                    catch (IOException e)
                    {
                        // nothing more to free
                    }
                }
            }
        };
        trackInfoRequest.start();
    }

    /**
     * A stopped request's answer is dropped.
     */
    static void stopTrackInfoRequest(Audioplayer_1602521034_8ed412cf82 player)
    {
        // Only the field is cleared; the thread itself is not interrupted.
        player.trackInfoRequest = null;
    }

    /**
     * Puts the info fields into dialog 2 where it exists; onCreateDialog fills a new one.
     */
    static void refreshTrackInfo(Audioplayer_1602521034_8ed412cf82 player)
    {
        if (player.trackInfoDialog != null)
        {
            player.trackInfoDialog.setMessage(player.getString(R.string.track_info_text, player.infoTitle,
                    player.infoArtist, player.infoAlbum, player.infoGenre, player.infoComment, player.infoUrl));
        }
    }

    /**
     * Drops dialog 2, so that the next showDialog(2) makes it anew from the info fields.
     */
    static void resetTrackInfoDialog(Audioplayer_1602521034_8ed412cf82 player)
    {
        // removeDialog drops the Activity's managed copy, so the next showDialog(2) calls
        // onCreateDialog again.
        player.removeDialog(2);
        player.trackInfoDialog = null;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            // The field is set before refreshTrackInfo, which would otherwise find it null and
            // leave the message unset.
            trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).create();
            refreshTrackInfo(this);
            return trackInfoDialog;
        }
        if (id == 3)
        {
            // Made on the first showDialog(3) and reused until removeDialog(3) drops it.
            ProgressDialog waiting = new ProgressDialog(this);
            waiting.setMessage(getString(R.string.getting_track_info));
            return waiting;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Resolver callback for one item of this player.
     */
    static final class ResolvedItemPlayer implements ItemResolver.Callback {
        final Audioplayer_1602521034_8ed412cf82 player;
        final AudioItem item;

        ResolvedItemPlayer(Audioplayer_1602521034_8ed412cf82 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedItem audioItem) {
            Audioplayer_1602521034_8ed412cf82.handleResolvedItem(this.player, this.item, audioItem);
        }

        @Override
        public final void onError(String url, int reason) {
            // Only these two reasons keep the URL
            if (reason == ItemResolver.ERROR_OFFLINE || reason == -1) {
                // For any other reason failedUrl keeps its last value.
                this.player.failedUrl = url;
            }
        }
    }

    /**
     * Fills the player's track info fields for one item and then shows dialog 2.
     */
    static final class TrackInfoFiller implements TrackInfoListener {
        final Audioplayer_1602521034_8ed412cf82 player;
        final AudioItem item;

        TrackInfoFiller(Audioplayer_1602521034_8ed412cf82 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed and the request stopped before any fields change.
            this.player.removeDialog(3);
            Audioplayer_1602521034_8ed412cf82.stopTrackInfoRequest(this.player);
            // Title and URL always come from the item. A null trackInfo leaves artist, album and genre
            // empty.
            this.player.infoTitle = this.item.title;
            if (trackInfo != null) {
                this.player.infoArtist = trackInfo.artist;
                this.player.infoAlbum = trackInfo.album;
                this.player.infoGenre = trackInfo.genre;
            } else {
                this.player.infoArtist = "";
                this.player.infoAlbum = "";
                this.player.infoGenre = "";
            }
            this.player.infoComment = "";
            this.player.infoUrl = this.item.url;
            // The old dialog 2, if any, still exists here, so its message is updated just before
            // the reset throws it away.
            Audioplayer_1602521034_8ed412cf82.refreshTrackInfo(this.player);
            // Set after the refresh and before the dialog is shown.
            this.player.trackInfoAvailable = true;
            // showDialog(2) then rebuilds the dialog, and onCreateDialog fills it from the fields
            // set above.
            Audioplayer_1602521034_8ed412cf82.resetTrackInfoDialog(this.player);
            this.player.showDialog(2);
        }
    }

    /**
     * Shows track info built only from the item, with every other field empty.
     */
    static final class ItemInfoFiller implements Runnable {
        final Audioplayer_1602521034_8ed412cf82 player;
        final AudioItem item;

        ItemInfoFiller(Audioplayer_1602521034_8ed412cf82 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            this.player.removeDialog(3);
            Audioplayer_1602521034_8ed412cf82.stopTrackInfoRequest(this.player);
            // Unlike TrackInfoFiller, the dialog is reset before the fields are filled.
            Audioplayer_1602521034_8ed412cf82.resetTrackInfoDialog(this.player);
            this.player.infoTitle = this.item.title;
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
            this.player.infoComment = "";
            this.player.infoUrl = this.item.url;
            // After the reset trackInfoDialog is null, so this call does nothing; the message
            // comes from onCreateDialog's own refresh when showDialog(2) builds the dialog.
            Audioplayer_1602521034_8ed412cf82.refreshTrackInfo(this.player);
            this.player.trackInfoAvailable = true;
            this.player.showDialog(2);
        }
    }

    /**
     * Removes dialog 3 and reports that track info could not be fetched.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1602521034_8ed412cf82 player;

        TrackInfoFailure(Audioplayer_1602521034_8ed412cf82 player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // The info fields and dialog 2 are left as they were.
            this.player.removeDialog(3);
            // Run only through runOnUiThread, so the toast is shown on the UI thread.
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

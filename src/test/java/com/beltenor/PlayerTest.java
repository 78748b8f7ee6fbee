/*
 * Drives the player activity under Robolectric through a helper host that launches it, runs queued
 * work until a condition holds and hands back the services it started. Most tests launch the
 * screen and wait for the three track rows. They then click a row or one of its buttons and check
 * the result: the playlist status and titles, the download cache and its saved index, the media
 * player's data source or the remembered failed URL, and the track-info dialog or toast. Two more
 * tests measure the column count of a grid layout manager on a tablet and on a handset.
 */
package com.beltenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player screen, launched from the manifest with the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
    /**
     * The track URLs in row order; tests index them by adapter position, so row 0 is checked
     * against URLS[0].
     */
    private static final String[] URLS = {
            "http://localhost:8765/track1.wav", "http://localhost:8765/track2.wav", "http://localhost:8765/track3.wav"};
    /**
     * Body the local server returns for a download and the content written as a pre-cached file;
     * the cached file is compared against it byte for byte.
     */
    private static final byte[] SONG = {'R', 'I', 'F', 'F', 1, 2, 3, 4};

    private Host host;
    private ActivityController<? extends Activity> controller;
    private Audioplayer_1602521034_8ed412cf82 player;
    private RecyclerView list;
    /**
     * Set only by the download test; tearDown stops it so a later test can bind the same port
     * again.
     */
    private HttpServer server;

    @Before
    public void setUp()
    {
        host = new Host();
    }

    @After
    public void tearDown()
    {
        // Null in tests that never serve; stop(0) closes the server without waiting for exchanges
        // still in progress.
        if (server != null)
        {
            server.stop(0);
        }
    }

    private void launch() throws Exception
    {
        controller = host.launch();
        player = (Audioplayer_1602521034_8ed412cf82) controller.get();
        list = player.findViewById(R.id.tracks);
        // Row lookups read view holders that exist only after layout, so launch waits until all
        // three rows are children of the list.
        host.runUntil(() -> list.getChildCount() == 3);
    }

    private View row(int position)
    {
        // findViewHolderForAdapterPosition gives null for a row not laid out, so this is used only
        // after launch has waited for the rows.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position)
    {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void theFirstLaunchExpandsAndSavesThePlaylistAndTheNextLoadsIt() throws Exception
    {
        launch();
        assertEquals("Track Three", title(2));
        // The first launch finds no saved file and expands the playlist from resources; waiting
        // for SAVED makes sure the file exists before the relaunch.
        host.runUntil(() -> Audioplayer_1602521034_8ed412cf82_PlaylistManager.getStatus(player) == PlaylistStatus.SAVED);

        controller.destroy();
        // Clearing the static current playlist makes the second launch read the saved file instead
        // of reusing the list still in memory.
        Audioplayer_1602521034_8ed412cf82_PlaylistManager.setCurrentPlaylist(null);
        launch();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1602521034_8ed412cf82_PlaylistManager.getStatus(player));
        assertEquals("Track One", title(0));
        assertEquals("Placeholder tone, low", ((TextView) row(0).findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void aRowsDownloadPutsItsTrackIntoTheRememberedCache() throws Exception
    {
        // The server must be listening before the click so the download of the first URL can reach
        // it.
        server = Host.serve(Host.SONG_PORT, "audio/x-wav", SONG);
        launch();
        row(0).findViewById(R.id.download).performClick();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Waits for the cache's in-memory flag and also for the audio_cache file in app storage,
        // because the last assertion reads that file back.
        host.runUntil(() -> cache.isCached(URLS[0]) && player.getFileStreamPath("audio_cache").exists());
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getFilePath(URLS[0])).toPath()));
        // Reading the index back through AudioCacheLoader shows the entry was written to storage,
        // not only kept in the running service.
        assertEquals(true, AudioCacheLoader.read(player, "audio_cache").isCached(URLS[0]));
    }

    @Test
    public void aTapPlaysTheUrlOrTheCachedFileOrKeepsTheUrlThatFailed() throws Exception
    {
        // Gives every data source an empty media info so the shadow player can prepare and start
        // instead of failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        launch();
        row(0).performClick();
        // The service's player may still be null right after the tap, so it is checked before
        // isPlaying.
        host.runUntil(() -> host.service(AudioService.class).player != null && host.service(AudioService.class).player.isPlaying());
        assertEquals(DataSource.toDataSource(URLS[0]), shadowOf(host.service(AudioService.class).player).getDataSource());

        // A file written at the cache's path for the second URL and flagged as cached makes the
        // next tap play the local path instead of the URL.
        AudioCacheService cache = host.service(AudioCacheService.class);
        File cached = new File(cache.getFilePath(URLS[1]));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), SONG);
        cache.setItemFlag(URLS[1], true);
        row(1).performClick();
        DataSource fromCache = DataSource.toDataSource(cached.getPath());
        host.runUntil(() -> fromCache.equals(shadowOf(host.service(AudioService.class).player).getDataSource()));

        // With no active network the third row cannot be played, and the URL is recorded in
        // failedUrl before the click returns, so no wait is needed.
        shadowOf((ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(2).performClick();
        assertEquals(URLS[2], player.failedUrl);
        // Tapping the cached row afterwards leaves failedUrl at the third URL rather than clearing
        // or replacing it.
        row(1).performClick();
        assertEquals(URLS[2], player.failedUrl);
    }

    @Test
    public void trackInfoShowsWhatTheTrackTellsOrTheItemAloneOrWhyItCannot() throws Exception
    {
        // Metadata is registered under the plain first URL; the second URL's data source is made
        // to throw so its lookup fails.
        ShadowMediaMetadataRetriever.addMetadata(URLS[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(URLS[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album A");
        ShadowMediaMetadataRetriever.addMetadata(URLS[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre A");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URLS[1]), new IllegalArgumentException());
        launch();

        row(0).findViewById(R.id.info).performClick();
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && player.trackInfoAvailable);
        // Comment stays empty because no comment metadata was registered for the first URL.
        assertEquals("Title: Track One\nArtist: Artist A\nAlbum: Album A\nGenre: Genre A\nComment: \nURL: " + URLS[0],
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        row(1).findViewById(R.id.info).performClick();
        // A lookup that throws ends in a toast instead of a dialog.
        host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));

        // Offline, the dialog is checked right after the click and shows only the item's own title
        // and URL, with every metadata field empty.
        shadowOf((ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(2).findViewById(R.id.info).performClick();
        assertEquals("Title: Track Three\nArtist: \nAlbum: \nGenre: \nComment: \nURL: " + URLS[2],
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * The columns once the list is laid out, and again after it is detached and attached.
     */
    private int[] columnsForTwiceTheScreenWidth() throws Exception
    {
        // A plain activity is enough, since only the layout manager's span count is measured.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        // The list is made twice the screen width, the case in which a large screen is expected to
        // get more columns than the two passed in.
        activity.addContentView(view, new ViewGroup.LayoutParams(2 * ScreenUtils.getScreenWidth(activity), 100));
        host.runUntil(() -> view.getWidth() > 0);
        int first = manager.getSpanCount();
        // Removing and re-adding the view checks that the span count chosen at first layout stays
        // the same after the list leaves and re-enters the window.
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        return new int[] {first, manager.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    public void aListWiderThanTheScreenGetsMoreColumnsOnATablet() throws Exception
    {
        // On an sw800dp tablet the starting two columns become four, and stay four after
        // reattaching.
        assertArrayEquals(new int[] {4, 4}, columnsForTwiceTheScreenWidth());
    }

    @Test
    public void aHandsetKeepsTheStartingColumns() throws Exception
    {
        // The default qualifiers describe a handset, where the count stays at the two given to the
        // constructor both times.
        assertArrayEquals(new int[] {2, 2}, columnsForTwiceTheScreenWidth());
    }
}

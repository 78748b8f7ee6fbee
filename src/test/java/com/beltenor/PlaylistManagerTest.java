/*
 * Runs the same request and broadcast checks against each of two playlist manager services, loaded
 * by class name through reflection. Each manager gives its own prefix from a static
 * getActionPrefix, which forms its action names, its broadcast names and the preferences file
 * holding its status. A test starts the service with an intent and waits for the recorded
 * broadcast that ends the request. It then reads that broadcast's extras, the stored status and
 * the manager's static current playlist. Extras use one fixed key prefix for both managers.
 */
package com.beltenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Both playlist managers, each through its own action strings and preferences.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String EXTRA = "com.sample_bts_songs_offline.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers()
    {
        // Each class name becomes one run of every test, labelled with that name through the {0}
        // pattern.
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1602521034_8ed412cf82_PlaylistManager"},
                {"Audioplayer_1602520780_012885bfcb_PlaylistManager"}});
    }

    private final Class<?> manager;
    private final String prefix;
    private Host host;
    private List<Intent> broadcasts;

    public PlaylistManagerTest(String manager) throws Exception
    {
        this.manager = Class.forName("com.beltenor." + manager);
        // getActionPrefix is static, so invoke is given null as the receiver.
        prefix = (String) this.manager.getMethod("getActionPrefix").invoke(null);
    }

    @Before
    public void setUp()
    {
        host = new Host();
        String broadcast = prefix + "broadcast.";
        // Listens for all five outcome broadcasts so each test can wait on whichever one its
        // request should end with.
        broadcasts = host.record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
    }

    private Intent request(String action)
    {
        // The explicit component ties the intent to the manager class under test; no data URI is
        // given.
        return new Intent(prefix + "action." + action, null, host.app, manager);
    }

    /**
     * Starts the request and gives the broadcast that ends it.
     */
    private Intent send(Intent request, String broadcast) throws Exception
    {
        // Clearing first keeps a broadcast from an earlier request from satisfying this wait.
        broadcasts.clear();
        host.app.startService(request);
        return host.await(broadcasts, prefix + "broadcast." + broadcast);
    }

    private String status()
    {
        // The preferences file is named by the prefix with its last character dropped; STATUS
        // holds the latest outcome, or null if none was written.
        return host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    private Playlist current() throws Exception
    {
        // The current playlist is static state of the manager class, so the call uses a null
        // receiver.
        return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception
    {
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private Intent expand(String filename, boolean save)
    {
        // Points the expansion at the four string-array resources and the target file;
        // SAVE_AFTER_EXPANDING decides whether the file is written afterwards.
        return request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    @Test
    public void expandBuildsTracksFromResourcesAndSavesWhenAsked() throws Exception
    {
        // With no current playlist, expanding fails and reports ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", send(expand("list", true), "ERROR").getStringExtra(EXTRA + "STATUS"));

        Playlist playlist = new Playlist("p1", "Songs");
        setCurrent(playlist);
        assertEquals("p1", send(expand("list", false), "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("EXPANDED", status());
        // Saving was not asked for, so no file exists yet even though the status reads EXPANDED.
        assertTrue(!host.app.getFileStreamPath("list").exists());
        Playlist expanded = current();
        assertEquals("Songs", expanded.name);
        assertEquals(3, expanded.tracks.size());
        assertEquals("Track Two", expanded.tracks.get(1).title);
        assertEquals("Placeholder tone, middle", expanded.tracks.get(1).description);
        assertTrue(expanded.tracks.get(1).url.endsWith("track2.wav"));
        // Expansion hands the very same playlist object to AudioService's static field.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        // The same expansion with saving on ends with PLAYLIST_SAVED instead and writes the file.
        assertEquals("list", send(expand("list", true), "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("SAVED", status());
        assertTrue(host.app.getFileStreamPath("list").exists());
    }

    @Test
    public void loadTellsFreshStaleMissingAndNoFilenameApart() throws Exception
    {
        // Saving with no current playlist fails as ERROR_SAVING.
        assertEquals("ERROR_SAVING", send(request("SAVE").putExtra(EXTRA + "FILENAME", "list"), "ERROR").getStringExtra(EXTRA + "STATUS"));
        Playlist playlist = new Playlist("p1", "Songs");
        setCurrent(playlist);
        send(request("SAVE").putExtra(EXTRA + "FILENAME", "list"), "PLAYLIST_SAVED");
        // Cleared so the load must rebuild the playlist from the file.
        setCurrent(null);

        Intent loaded = send(request("LOAD").putExtra(EXTRA + "FILENAME", "list"), "PLAYLIST_LOADED");
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", status());
        assertEquals("Songs", current().name);

        // Sleeping 5 ms makes the saved file older than the 1 ms limit below, so the load reports
        // STALE instead of loading.
        Thread.sleep(5);
        Intent stale = request("LOAD").putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals("STALE", send(stale, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        Intent missing = request("LOAD").putExtra(EXTRA + "FILENAME", "none");
        assertEquals("NOT_FOUND", send(missing, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Without FILENAME the load ends in ERROR_LOADING, and that broadcast carries no filename.
        Intent error = send(request("LOAD"), "ERROR");
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertNull(error.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void cancelStopsTheRequestsThatFollowIt() throws Exception
    {
        // CANCEL is sent without waiting for any broadcast; the LOAD after it ends with
        // CANCELLED_LOADING, both in its broadcast and in the stored status.
        broadcasts.clear();
        host.app.startService(request("CANCEL"));
        Intent load = request("LOAD").putExtra(EXTRA + "FILENAME", "list");
        assertEquals("CANCELLED_LOADING", send(load, "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", status());
    }
}

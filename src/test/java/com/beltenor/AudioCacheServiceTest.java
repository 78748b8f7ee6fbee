/*
 * Drives AudioCacheService under Robolectric, both through its bound methods and through started
 * intents, and checks results by the local broadcasts it sends. Each test gets a fresh Host, which
 * creates and binds the service and records the broadcast actions. Host.await runs the main looper
 * and delivers starts until the wanted broadcast arrives. Downloads come from an in-process HTTP
 * server on a free loopback port, which is stopped after each test.
 */
package com.beltenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefixes of the action, broadcast and extra names the service uses; a full name is prefix
     * plus suffix, such as BROADCAST + "DELETED".
     */
    private static final String ACTION = "com.example.bts_songs_offline.AudioCache.action.";
    private static final String BROADCAST = "com.example.bts_songs_offline.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.bts_songs_offline.extra.";
    /**
     * Fixed bytes used both as a cached file's content and as a served download, compared byte for
     * byte after a fetch.
     */
    private static final byte[] SONG = {'R', 'I', 'F', 'F', 1, 2, 3, 4};

    private Host host;
    private AudioCacheService cache;
    private HttpServer server;
    /**
     * Every recorded broadcast in arrival order; await returns the first match for an action, so a
     * test clears the list to wait for a repeat.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp()
    {
        host = new Host();
        // The same instance Host bound, so direct calls and started intents reach one service.
        cache = host.service(AudioCacheService.class);
        broadcasts = host.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "LOADED", BROADCAST + "SAVED");
    }

    @After
    public void tearDown()
    {
        // Only the tests that serve HTTP set server.
        if (server != null)
        {
            server.stop(0);
        }
    }

    private Intent await(String name) throws Exception
    {
        return host.await(broadcasts, BROADCAST + name);
    }

    private String url(String file)
    {
        // Keys use the server's real port, since it listens on port 0 and gets a free one.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }

    /**
     * Writes SONG at the key's cache path and flags the key, so it counts as cached with its file
     * present; mkdirs because the cache directory may not exist yet.
     */
    private File cachedFile(String key) throws Exception
    {
        File file = new File(cache.getFilePath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        cache.setItemFlag(key, true);
        return file;
    }

    @Test
    public void boundQueriesAndSettersUseTheCurrentMapAndStatusChangesAreBroadcast() throws Exception
    {
        String key = "http://songs/a.wav";
        // An unknown key reads as a READY item that getCacheItem does not add; setting a status is
        // what adds it.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(key).status);
        assertFalse(cache.containsItem(key));
        cache.setItemStatus(key, CacheItem.Status.QUEUED);
        cache.setItemProgressAndStatus(key, 40, CacheItem.Status.DOWNLOADING);
        assertTrue(cache.containsItem(key));
        assertEquals(40, cache.getCacheItem(key).progress);
        assertFalse(cache.isCached(key));
        cache.setItemFlag(key, true);
        assertTrue(cache.isCached(key));
        // The path keeps the URL's file name yet differs by host, so two hosts' a.wav never share
        // a file.
        assertTrue(cache.getFilePath(key).startsWith(cache.getCacheDirectory() + "/"));
        assertTrue(cache.getFilePath(key).endsWith("a.wav"));
        assertNotEquals(cache.getFilePath(key), cache.getFilePath("http://other/a.wav"));
        // await gives the first STATUS_CHANGE, which is the QUEUED one set above.
        Intent change = await("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyItCannot() throws Exception
    {
        File file = cachedFile("http://songs/a.wav");
        // The started intent is delivered only once await runs Host.runUntil.
        host.app.startService(new Intent(ACTION + "DELETE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", "http://songs/a.wav"));
        assertEquals(file.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached("http://songs/a.wav"));

        // A non-empty directory in the file's place cannot be deleted.
        File stuck = new File(cache.getFilePath("http://songs/b.wav"));
        new File(stuck, "inside").mkdirs();
        cache.setItemFlag("http://songs/b.wav", true);
        // true means the delete was accepted; the failure arrives as an ERROR broadcast and the
        // flag stays set.
        assertTrue(cache.deleteCachedFile("http://songs/b.wav"));
        assertEquals("Unable to delete " + stuck.getPath(), await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(cache.isCached("http://songs/b.wav"));
    }

    @Test
    public void aTrackCachedWithItsFileIsNotDownloadedAgain() throws Exception
    {
        File file = cachedFile("http://songs/a.wav");
        // Returns true though nothing is fetched: the service broadcasts the existing path, starts
        // no service and leaves the foreground.
        assertTrue(cache.downloadFile("http://songs/a.wav"));
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, cache.getCacheItem("http://songs/a.wav").status);
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theMapDropsItsOldestItemWithItsFilePastItsSize() throws Exception
    {
        File oldest = cachedFile("http://songs/0.wav");
        // With N = getCacheSize, keys 0 through N make N + 1 entries, one past the size, so the
        // oldest, 0, is evicted and its file deleted.
        for (int i = 1; i <= AudioCacheService.getCacheSize(); i++)
        {
            cache.setItemStatus("http://songs/" + i + ".wav", CacheItem.Status.READY);
        }
        assertEquals("http://songs/0.wav", await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(oldest.exists());
        assertFalse(cache.containsItem("http://songs/0.wav"));
        assertTrue(cache.containsItem("http://songs/1.wav"));
    }

    @Test
    public void aDownloadFetchesTheTrackIntoTheCacheAndStartsItsPlayer() throws Exception
    {
        server = Host.serve(0, "audio/x-wav", SONG);
        Intent player = new Intent(host.app, Audioplayer_1602521034_8ed412cf82.class);
        // AUTOPLAY with a PendingIntent to the player activity makes the service launch that
        // activity once the file is stored.
        host.app.startService(new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url("a.wav"))
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getActivity(host.app, 0, player, PendingIntent.FLAG_IMMUTABLE)));
        await("DOWNLOADED");
        assertTrue(cache.isCached(url("a.wav")));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url("a.wav")).status);
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getFilePath(url("a.wav"))).toPath()));
        assertEquals(player.getComponent(), shadowOf(host.app).getNextStartedActivity().getComponent());
    }

    @Test
    public void anHtmlAnswerIsAnError() throws Exception
    {
        server = Host.serve(0, "text/html; charset=utf-8", "<html></html>".getBytes());
        // The request is accepted; the text/html answer is rejected when it arrives, and the
        // message names the type.
        assertTrue(cache.downloadFile(url("a.wav")));
        assertTrue(await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url("a.wav")).status);
        assertFalse(cache.isCached(url("a.wav")));

        // The error still ends a download for a cache file that is no longer current.
        cache.setCurrentFile("cache_a");
        // The file switch happens before the download ends; the test waits on isPendingDownload
        // rather than a broadcast, then expects the foreground to have stopped.
        cache.downloadFile(url("b.wav"));
        cache.setCurrentFile("cache_c");
        host.runUntil(() -> !cache.isPendingDownload(url("b.wav")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        // Sends a little at a time until the client goes away, for five seconds at most.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // Length 0 sends the body chunked, with no declared size.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody())
            {
                for (int i = 0; i < 100; i++)
                {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(50);
                }
            }
            catch (Exception e)
            {
                // the client went away
            }
        });
        server.start();
        String key = url("slow.wav");
        cache.downloadFile(key);
        // Cancels only once the transfer has begun, so the test covers a running download, not a
        // queued one.
        host.runUntil(() -> cache.getCacheItem(key).status == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(key);
        host.runUntil(() -> cache.getCacheItem(key).status == CacheItem.Status.CANCELLED);
        // A cancelled download leaves neither a partial file nor a cached flag.
        assertFalse(new File(cache.getFilePath(key)).exists());
        assertFalse(cache.isCached(key));
    }

    @Test
    public void theCurrentFileIsSavedAndLoadedBackIntoANewMap() throws Exception
    {
        cache.setCurrentFile("cache_a");
        await("ERROR"); // no such file yet
        cache.setItemStatus("http://songs/a.wav", CacheItem.Status.DOWNLOADED);
        // Kept to check later that loading builds a new map rather than reusing this one.
        AudioCacheMap saved = AudioCacheService.getCache("cache_a");
        Intent saveIfChanged = new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // Called directly rather than started, so the save begins at once; the 2 ms sleep lets it
        // begin before b is changed.
        cache.onStartCommand(saveIfChanged, 0, 0);
        Thread.sleep(2);
        cache.setItemStatus("http://songs/b.wav", CacheItem.Status.QUEUED); // while the save runs
        assertEquals("cache_a", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        broadcasts.clear();
        // Expects a second save despite ONLY_IF_CHANGED, because b changed while the first save
        // ran.
        host.app.startService(saveIfChanged);
        assertEquals("cache_a", await("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Carries no filename extra; LOADED names cache_a, the current file.
        host.app.startService(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class));
        assertEquals("cache_a", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertNotSame(saved, AudioCacheService.getCache("cache_a"));
        // a's DOWNLOADED status reached the new map through the saved file.
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem("http://songs/a.wav").status);
    }

    @Test
    public void mergeFileTakesInAnotherCacheFileAndDeletesIt() throws Exception
    {
        // Written straight to disk with AudioCacheSaver, as another cache file.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        other.setFlag("http://songs/b.wav", true);
        AudioCacheSaver.write(host.app, "cache_b", other);
        cache.setCurrentFile("cache_a");
        cache.setItemStatus("http://songs/a.wav", CacheItem.Status.READY);
        cache.mergeFile("cache_b");
        assertEquals("cache_b", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached("http://songs/b.wav"));
        assertTrue(cache.containsItem("http://songs/a.wav"));
        // After the merge, cache_b is kept neither as a map nor as a file; the file's removal is
        // waited for because it may finish after LOADED.
        assertNull(AudioCacheService.getCache("cache_b"));
        host.runUntil(() -> !host.app.getFileStreamPath("cache_b").exists());
    }

    @Test
    public void aDownloadForACacheFileNoLongerCurrentIsRecordedInThatFile() throws Exception
    {
        server = Host.serve(0, "audio/x-wav", SONG);
        cache.setCurrentFile("cache_a");
        cache.downloadFile(url("a.wav"));
        // The download, started under cache_a, finishes after cache_c has become current.
        cache.setCurrentFile("cache_c");
        await("DOWNLOADED");
        assertFalse(cache.containsItem(url("a.wav")));
        // Read from disk: the finished download was recorded in cache_a, not in the current map.
        assertTrue(AudioCacheLoader.read(host.app, "cache_a").isCached(url("a.wav")));
    }
}

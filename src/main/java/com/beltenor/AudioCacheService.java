package com.beltenor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Name of the private preferences file that holds the "notfound_" flags written by
     * markNotFound and read by mergeFile.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    private static final int CACHE_SIZE = 1024;
    /**
     * Static, so registrations outlive any one service instance; stays null until the first
     * registerCache call with a non-empty path, and getCache returns null until then.
     */
    private static Map<String,AudioCacheMap> cacheMaps = null;

    /**
     * Set in onCreate; PROGRESS updates post through it under the same id that startForeground
     * uses.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification; raised by
     * showForegroundNotification, lowered and clamped at zero by decrementActiveDownloads.
     */
    private int activeDownloads;
    LocalBroadcastManager localBroadcastManager;
    /**
     * File name backing currentCache; an empty value means no file has been chosen yet, which
     * makes setCurrentFile merge the collected items into the first file it switches to.
     */
    private String currentFilename = "";
    /**
     * File whose AudioCacheSaver run has not yet replied; startSaving skips a second request for
     * it, and each saver reply for it resets this to empty.
     */
    private String savingFilename;
    /**
     * File whose AudioCacheLoader run has not yet replied; loadFile skips a repeat request for it,
     * and loader replies that match it clear it.
     */
    private String loadingFilename;
    /**
     * File to load once the running save replies, whether SAVED, CANCELLED or ERROR; loadFile
     * clears it when that file is requested directly.
     */
    private String nextFilename = "";

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional listener that cacheStatusHandler calls after it has sent the STATUS_CHANGE
     * broadcast.
     */
    private AudioCacheApi.StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Delete callback handed to every AudioCacheMap created or adopted here; it turns each result
     * into a DELETED broadcast or an ERROR broadcast whose message carries the file path.
     */
    private AudioCacheMap.DeleteListener deleteHandler =
            new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleteResult(String key, String path, boolean result)
        {
            if (result)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built with the instance but without a status listener; onCreate attaches cacheStatusHandler
     * before any command is handled.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getCacheSize(), deleteHandler);
    /**
     * Stamped by every status change and by each successful load or merge; hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Moves only when AudioCacheSaver confirms a save of savingFilename, and then to
     * saveStartTime, not to the time of the reply.
     */
    private long lastSaveTime;
    /**
     * Taken in startSaving just before the saver starts, so any change stamped after this point
     * stays newer than the saved state.
     */
    private long saveStartTime;
    /**
     * Keys handed to FileDownloader or reported as downloading; kept null rather than empty, so
     * isPendingDownload must check for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Listener given to every map this service makes current; it marks the cache dirty, sends
     * STATUS_CHANGE with the status name and the key, then informs statusListener.
     */
    private AudioCacheApi.StatusListener cacheStatusHandler =
            new AudioCacheApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status newStatus)
        {
            // This stamp is what makes hasUnsavedChanges true, so saveIfChanged writes the cache
            // after the last download ends or in onDestroy.
            lastChangeTime = System.currentTimeMillis();
            final Intent bcast = new Intent();
            bcast.setAction("com.example.bts_songs_offline.AudioCache.broadcast.STATUS_CHANGE");
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            bcast.putExtra("com.example.bts_songs_offline.extra.STATUS", newStatus.name());
            bcast.putExtra("com.example.bts_songs_offline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(bcast);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * Static so that code without a service instance can size a map the same way.
     */
    static int getCacheSize()
    {
        return CACHE_SIZE;
    }

    /**
     * Posts the notification under the same id that PROGRESS updates use, so a progress update
     * replaces it rather than adding a second one.
     */
    private void showForegroundNotification(Notification n)
    {
        // Each shown notification counts as one more active download. The count falls back only
        // through decrementActiveDownloads, and the foreground state lasts until it reaches zero.
        // startDownload calls this before it checks the cache or the network, and gives the count
        // back when it hands nothing to FileDownloader.
        ++activeDownloads;
        // Every call reuses one id, so a single notification is shown however high activeDownloads
        // climbs.
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Registers the AudioCacheMap under the given file name; a null map
     * removes the registration.
     */
    public static void registerCache(String path, AudioCacheMap cache)
    {
        // A null or empty path is ignored, so the registry never gets an empty key.
        if (path != null && path.length() > 0)
        {
            // Created lazily by the first valid registration; ConcurrentHashMap lets the loader,
            // saver and updater receivers use the registry alongside service code.
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cacheMaps != null)
            {
                // ConcurrentHashMap rejects null values, so a null map is handled as a removal
                // rather than stored.
                if (cache != null)
                {
                    cacheMaps.put(path, cache);
                }
                else
                {
                    cacheMaps.remove(path);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty path, when nothing was ever registered, or when no map is
     * registered under the path.
     */
    public static AudioCacheMap getCache(String path)
    {
        AudioCacheMap result = null;
        if (path != null && path.length() > 0)
        {
            if (cacheMaps != null)
            {
                result = cacheMaps.get(path);
            }
        }
        return result;
    }

    /**
     * Writes "notfound_" plus the path as true; mergeFile reads the flag and no longer asks the
     * loader for that file, and nothing in this service clears it.
     */
    private static void markNotFound(Context context, String path)
    {
        if (path != null && path.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putBoolean("notfound_" + path, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a mergeFile call right after already sees the flag.
                    e.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the path before starting the saver, whose intent carries only the
     * file name; a null map or an empty path does nothing.
     */
    private void startSaving(String path, AudioCacheMap cacheMap)
    {
        if (path != null && path.length() > 0 && cacheMap != null)
        {
            // A repeat request for the file already being saved is dropped until the saver
            // replies. A request for a different file starts another save and replaces
            // savingFilename, so replies for the earlier file are then ignored.
            if (!path.equals(savingFilename))
            {
                final Intent sintent = new Intent(this, AudioCacheSaver.class);
                registerCache(path, cacheMap);
                sintent.putExtra("com.example.bts_songs_offline.extra.FILENAME", path);
                savingFilename = path;
                // Recorded before the saver starts, so a change stamped while the save runs
                // compares newer than lastSaveTime once SAVED arrives.
                saveStartTime = System.currentTimeMillis();
                // On newer platforms a service started this way must call startForeground soon
                // after it starts.
                ContextCompat.startForegroundService(this, sintent);
            }
        }
    }

    /**
     * If a map is registered under path, it becomes current, is rewired to this service's
     * listeners and, when merge is set, first takes in the items of the old current map. If none
     * is registered, a fresh empty map is registered and a load is requested; when LOADED arrives
     * for the current file, the receiver calls this again with merge set. Example:
     * switchCache("b", false) with nothing registered under "b" leaves an empty map current and
     * asks AudioCacheLoader for "b".
     */
    private void switchCache(String path, boolean merge)
    {
        AudioCacheMap cacheMap = getCache(path);
        if (cacheMap == null)
        {
            // The new map gets the status listener here, because it was not built through
            // onCreate.
            currentCache = new AudioCacheMap(getCacheSize(), deleteHandler);
            currentCache.statusListener = cacheStatusHandler;
            registerCache(path, currentCache);
            // The load runs in another service; until its LOADED reply arrives, currentCache is
            // this empty placeholder.
            loadFile(path);
        }
        else
        {
            // Adopted maps may have been created or loaded elsewhere, so both listeners are set
            // again before the map becomes current.
            cacheMap.deleteListener = deleteHandler;
            cacheMap.statusListener = cacheStatusHandler;
            // Items move from the old current map into the adopted one; nothing merges when both
            // are the same map.
            if (merge && currentCache != null && cacheMap != currentCache)
            {
                cacheMap.mergeFrom(currentCache);
            }
            currentCache = cacheMap;
        }
        // Updated in both branches, so download replies tagged with the new file name count as
        // being for the current cache.
        currentFilename = path;
    }

    /**
     * Called only from the loader's LOADED reply in merge mode. It returns true only when path is
     * not the current file and a map is registered under it. That map takes in the current items,
     * becomes the current map under the current file name, its own file is deleted and marked not
     * found, and its registration is removed.
     */
    private boolean removeCache(String path)
    {
        boolean result = false;
        if (path != null && path.length() > 0)
        {
            // Don't allow merge and delete of current cache
            if (!path.equals(currentFilename))
            {
                AudioCacheMap cacheMap = getCache(path);
                if (cacheMap != null)
                {
                    if (cacheMap != null)
                    {
                        cacheMap.deleteListener = deleteHandler;
                        cacheMap.statusListener = cacheStatusHandler;
                        // The loaded map gains the current items before it replaces currentCache,
                        // so nothing held by the old current map is lost.
                        if (cacheMap != currentCache && currentCache != null)
                        {
                            cacheMap.mergeFrom(currentCache);
                        }
                        currentCache = cacheMap;
                        // Registers the merged map under the current file name, so a later save of
                        // that file writes the merged contents.
                        registerCache(currentFilename, currentCache);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory, the place this service looks for the cache file it deletes.
                    File file = getFileStreamPath(path);
                    String filepath = file.getAbsolutePath();
                    if (file.exists())
                    {
                        // The deletion result does not change the outcome; the file is marked not
                        // found either way.
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                        {
                            @Override
                            public final void onFinished(boolean result)
                            {
                                // Result is ignored
                            }
                        });
                        deleter.execute(filepath);
                    }
                    // Marked even when the file was already missing, so mergeFile will not ask the
                    // loader for it again.
                    markNotFound(this, path);
                    if (path != null && path.length() > 0 && cacheMaps != null)
                    {
                        cacheMaps.remove(path);
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Called when the last active download ends and from onDestroy; it writes the current cache
     * under currentFilename only when a status change is newer than the last confirmed save.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * Sent by startDownload when the requested item is cached and its file exists, in place of
     * starting a download.
     */
    private void broadcastAlreadyInCache(String key, String path)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.example.bts_songs_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.bts_songs_offline.extra.FROM_URI", key);
        broadcast.putExtra("com.example.bts_songs_offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private boolean hasUnsavedChanges()
    {
        // Every status change stamps lastChangeTime, and only a SAVED reply from AudioCacheSaver
        // moves lastSaveTime. For example, a change at 1000 ms followed by a save started at
        // 1500 ms and confirmed leaves nothing unsaved; a later change at 1600 ms makes this true
        // again, even if the save is confirmed after it. A save that was started but not yet
        // confirmed still counts as unsaved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so its content text and progress carry over between uses:
     * startDownload clears the text before showing it, and PROGRESS sets both. The channel id
     * matches the channel onCreate creates on newer platforms.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            Context appContext = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(appContext, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Removing a key that is absent does nothing; the set goes back to null once its last key is
     * removed.
     */
    private void removePendingDownload(String key)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
            {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamped at zero, so an extra decrement cannot make the count negative. Example: two
     * downloads started give 2; the first to end leaves 1 and changes nothing else; the second
     * brings it to 0, which saves the cache if changed and removes the notification.
     */
    private void decrementActiveDownloads()
    {
        --activeDownloads;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            // Passing true removes the notification as well as leaving the foreground state.
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last separator. A backslash is looked for only when there is no
     * forward slash. Examples: "a/b/c.mp3" gives "c.mp3", "x\\y/z" gives "z", "dir\\f" gives "f",
     * a name with no separator is returned whole, and null gives "".
     */
    static String getFileName(String pathName)
    {
        String result = "";
        if (pathName != null)
        {
            result = pathName;
            int pos = result.lastIndexOf('/');
            if (pos < 0)
            {
                pos = result.lastIndexOf('\\');
            }
            if (pos >= 0)
            {
                result = result.substring(pos + 1);
            }
        }
        return result;
    }

    /**
     * Saves currentCache under the given name, whichever file that name refers to.
     */
    private void saveCache(String path)
    {
        startSaving(path, currentCache);
    }

    /**
     * The set is created on first use; adding a key that is already present leaves it unchanged.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Requests a load through AudioCacheLoader and records the file in loadingFilename; a repeat
     * request while that file is still loading is skipped. The loaded data arrives only later, in
     * AudioCacheLoaderReceiver.
     */
    final void loadFile(String path)
    {
        if (path != null && path.length() > 0)
        {
            if (!path.equals(loadingFilename))
            {
                final Intent lintent = new Intent(this, AudioCacheLoader.class);
                lintent.putExtra("com.example.bts_songs_offline.extra.FILENAME", path);
                loadingFilename = path;
                startService(lintent);
                // Loading the queued file directly means it no longer needs to be loaded after the
                // running save.
                if (path.equals(nextFilename))
                {
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * Does nothing when there is no current cache, as after onDestroy.
     */
    public final void setItemProgress(String key, int progress)
    {
        if (currentCache != null)
        {
            currentCache.setProgress(key, progress);
        }
    }

    /**
     * Sets progress and status in one call on the current map; does nothing without a current
     * cache.
     */
    public final void setItemProgressAndStatus(String key, int progress,
                                               CacheItem.Status status)
    {
        if (currentCache != null)
        {
            currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (currentCache != null)
        {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Sent for downloads finished both in the current cache and through AudioCacheUpdater for
     * another cache file.
     */
    final void broadcastDownloaded(String key, String path)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.example.bts_songs_offline.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.bts_songs_offline.extra.FROM_URI", key);
        broadcast.putExtra("com.example.bts_songs_offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    public final void setItemFlag(String key, boolean flag)
    {
        if (currentCache != null)
        {
            currentCache.setFlag(key, flag);
        }
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file exists, or when
     * the download was handed to FileDownloader. It returns false for a null or empty key, without
     * a current cache, or when the device is offline. Example: a cached item with an existing file
     * raises activeDownloads from 0 to 1, is marked READY, and the check at the end brings the
     * count back to 0, which saves if changed and removes the notification.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean play,
                                       PendingIntent playerIntent)
    {
        boolean result = false;
        // A repeat request for a pending key returns true without a new notification or count.
        if (isPendingDownload(key))
        {
            result = true;
        }
        else
        {
            NotificationCompat.Builder nb = getNotificationBuilder();
            nb.setContentText("");
            Notification n = nb.build();
            // Shown before any check, so every path below must either leave the key pending or
            // give the count back at the end.
            showForegroundNotification(n);
            if (currentCache != null && key != null && key.length() > 0)
            {
                // With overwrite set, the cached copy is ignored and the item is downloaded again.
                if (!overwrite && currentCache.isCached(key))
                {
                    String path = currentCache.getFilePath(key);
                    // A cache entry whose file is gone falls through to a fresh download.
                    if (new File(path).exists())
                    {
                        currentCache.setStatus(key, CacheItem.Status.READY);
                        broadcastAlreadyInCache(key, path);
                        result = true;
                    }
                }
                if (!result)
                {
                    result = NetworkUtils.isOnline();
                    if (result)
                    {
                        // Marked QUEUED here; FileDownloader's DOWNLOADING reply moves it to
                        // DOWNLOADING.
                        currentCache.setStatus(key, CacheItem.Status.QUEUED);
                        File dir = new File(currentCache.getDirectory());
                        // Creates the cache directory so the downloaded file has somewhere to go;
                        // the result is not checked.
                        dir.mkdirs();

                        // Prepare to download file
                        String temppath = currentCache.generateTempPath(key);
                        // The temporary path is recorded in the map, while TO_PATH below carries
                        // the final file path.
                        currentCache.setTempPath(key, temppath);
                        final Intent dintent = new Intent(this, FileDownloader.class);
                        dintent.putExtra("com.example.bts_songs_offline.extra.FROM_URI", key);
                        dintent.putExtra("com.example.bts_songs_offline.extra.TO_PATH", currentCache.getFilePath(key));
                        dintent.putExtra("com.example.bts_songs_offline.extra.ACCEPT_HEADER", "audio/*");
                        dintent.putExtra("com.example.bts_songs_offline.extra.AUTOPLAY", play);
                        // The downloader echoes this name in its replies, and
                        // FileDownloaderReceiver compares it with currentFilename to tell replies
                        // for the current cache from those for another file.
                        dintent.putExtra("com.example.bts_songs_offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        dintent.putExtra("com.example.bts_songs_offline.extra.TIMESTAMP", System.currentTimeMillis());
                        if (playerIntent != null)
                        {
                            dintent.putExtra("com.example.bts_songs_offline.extra.AUTOPLAY_INTENT", playerIntent);
                        }
                        dintent.putExtra("com.example.bts_songs_offline.extra.OVERWRITE", false);
                        ArrayList<String> list = new ArrayList<String>();
                        // Names the MIME types the downloader is told not to accept for this
                        // download.
                        list.add("text/html");
                        dintent.putStringArrayListExtra(
                                "com.example.bts_songs_offline.extra.UNACCEPTABLE_MIME_TYPES", list);
                        startService(dintent);
                        // Added only after the service was started; from here the key counts as
                        // pending, so the check below keeps the foreground count.
                        addPendingDownload(key);
                        result = true;
                    }
                }
            }
            // Nothing was handed to FileDownloader, so the count taken above is given back.
            if (!isPendingDownload(key))
            {
                decrementActiveDownloads();
            }
        }
        return result;
    }

    /**
     * Returns "" when there is no current cache.
     */
    public final String getCacheDirectory()
    {
        String result = "";
        if (currentCache != null)
        {
            result = currentCache.getDirectory();
        }
        return result;
    }

    final void broadcastDeleted(String key, String path)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.example.bts_songs_offline.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.bts_songs_offline.extra.FROM_URI", key);
        broadcast.putExtra("com.example.bts_songs_offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries an empty FILE extra and no message; the loader and saver receivers use it when a
     * file-level operation fails.
     */
    final void broadcastError()
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.example.bts_songs_offline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.bts_songs_offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Asks AudioCacheLoader to load another cache file in merge-and-delete mode; its LOADED reply
     * then calls removeCache. It is skipped for the current file and for a file already marked not
     * found. Unlike loadFile it leaves loadingFilename alone, so it neither blocks nor is blocked
     * by a normal load.
     */
    public final void mergeFile(String path)
    {
        if (path.length() > 0)
        {
            boolean markedNotFound = false;
            if (path.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null)
                {
                    markedNotFound = prefs.getBoolean("notfound_" + path, false);
                }
            }
            if (!markedNotFound && !path.equals(currentFilename))
            {
                final Intent lintent = new Intent(this, AudioCacheLoader.class);
                lintent.putExtra("com.example.bts_songs_offline.extra.FILENAME", path);
                lintent.putExtra("com.example.bts_songs_offline.extra.MERGE_AND_DELETE", true);
                startService(lintent);
            }
        }
    }

    /**
     * Error broadcast naming the item key and carrying a readable message.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.example.bts_songs_offline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.bts_songs_offline.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.example.bts_songs_offline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Does nothing for the current file. When no file is current yet, it switches with merge, so
     * items gathered before a file was chosen join the new file's cache. Otherwise it saves the
     * current cache under its old name, then switches without merging. With no current cache, as
     * after onDestroy, it switches without saving. Example: from "a" to "b", "a" is saved and "b"
     * becomes current, loaded or found in the registry.
     */
    public final void setCurrentFile(String path)
    {
        if (path.length() > 0)
        {
            if (currentCache != null)
            {
                // Don't allow switching to the current cache
                if (path.equals(currentFilename))
                {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0)
                {
                    // Save the current cache
                    registerCache(currentFilename, currentCache);
                    // Registered again before saving so the saver's file name is registered with
                    // this exact map.
                    saveCache(currentFilename);
                }
                else
                {
                    switchCache(path, true);
                    return;
                }
            }
            switchCache(path, false);
        }
    }

    /**
     * True only for a non-null key in a non-empty pending set.
     */
    final boolean isPendingDownload(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Plain download: no overwrite, no autoplay and no player intent.
     */
    public final boolean downloadFile(String key)
    {
        return startDownload(key, false, false, null);
    }

    /**
     * Only sends a cancel request; status, the pending set and the foreground count change when
     * FileDownloader answers with CANCELLED. The current file name goes with it so that reply
     * counts as one for the current cache.
     */
    public final void cancelDownload(String key)
    {
        // "Cancel" is only possible for QUEUED or DOWNLOADING items
        if (currentCache != null && key != null && key.length() > 0)
        {
            CacheItem.Status status = currentCache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                // Tell FileDownloader to cancel the download
                Intent cintent = new Intent("com.example.bts_songs_offline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cintent.putExtra("com.example.bts_songs_offline.extra.FROM_URI", key);
                cintent.putExtra("com.example.bts_songs_offline.extra.TIMESTAMP", System.currentTimeMillis());
                cintent.putExtra("com.example.bts_songs_offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cintent);
            }
        }
    }

    /**
     * Returns true when the device is online and the key is cached in the current map, even when
     * its path is empty and nothing is done; otherwise false. The file is deleted in the
     * background, and on success the item loses its flag, goes back to READY and a DELETED
     * broadcast is sent.
     */
    public final boolean deleteCachedFile(final String key)
    {
        boolean result = false;
        if (currentCache != null && key != null && key.length() > 0)
        {
            if (NetworkUtils.isOnline())
            {
                if (currentCache.isCached(key))
                {
                    final String path = currentCache.getFilePath(key);
                    if (path != null && path.length() > 0)
                    {
                        if (new File(path).exists())
                        {
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                            {
                                @Override
                                public final void onFinished(boolean result)
                                {
                                    // On failure the item keeps its flag and status, and only an
                                    // error with the path is broadcast.
                                    if (result)
                                    {
                                        currentCache.setFlag(key, false);
                                        currentCache.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(path);
                        }
                        else
                        {
                            // A cached item whose file is already gone is reset at once, without a
                            // DELETED broadcast.
                            currentCache.setFlag(key, false);
                            currentCache.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current cache.
     */
    public final CacheItem getCacheItem(String key)
    {
        if (currentCache != null)
        {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String key)
    {
        if (currentCache != null)
        {
            return currentCache.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key)
    {
        if (currentCache != null)
        {
            return currentCache.isCached(key);
        }
        return false;
    }

    /**
     * Returns "" when there is no current cache.
     */
    public final String getFilePath(String key)
    {
        if (currentCache != null)
        {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    public final String getTempPath(String key)
    {
        if (currentCache != null)
        {
            return currentCache.getTempPath(key);
        }
        return "";
    }

    /**
     * Sent after a load of the current file or a merge of another file has been applied.
     */
    final void broadcastLoaded(String path)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.example.bts_songs_offline.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.bts_songs_offline.extra.FILENAME", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts a "cancelled" broadcast.
     */
    final void broadcastCancelled(String path)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.example.bts_songs_offline.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.bts_songs_offline.extra.FILENAME", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Creates the notification channel, makes sure a current cache with the status listener
     * exists, and registers the four receivers that take replies from the helper services. The
     * receivers must be registered before any command starts a helper, or the replies would be
     * lost.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on newer platform versions; on older ones the builder's
        // channel id is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance keeps the ongoing download notification silent, and secret visibility
            // hides it on the lock screen.
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Reuses the cache made at construction unless it is missing or the shared EMPTY map,
        // which must not be changed.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(getCacheSize(), deleteHandler);
        }
        // Set here because the map created by the field initializer has no status listener.
        currentCache.statusListener = cacheStatusHandler;

        // Start listening for downloads
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.bts_songs_offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.bts_songs_offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.bts_songs_offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.bts_songs_offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.bts_songs_offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Start listening for caches that are saved
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.bts_songs_offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.bts_songs_offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.bts_songs_offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset with registration, so no save is treated as running when the service
                // starts.
                savingFilename = "";
            }
        }

        // Start listening for caches that are loaded
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.bts_songs_offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.bts_songs_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.bts_songs_offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.bts_songs_offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset with registration, so no load is treated as running when the service
                // starts.
                loadingFilename = "";
            }
        }

        // Start listening for updates
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.bts_songs_offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.bts_songs_offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.bts_songs_offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters every receiver, asks for a final save if needed and detaches the current map.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are gone, so any reply from this save reaches no receiver of
        // this instance.
        saveIfChanged();
        if (currentCache != null)
        {
            // The map may still sit in the static registry after this service is gone, so its
            // listeners are cleared to stop it calling back into the destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Handles commands by action: SAVE_CACHE and LOAD_CACHE fall back to the current file when no
     * name is given, DOWNLOAD and DELETE act on the item named by FROM_URI, and START and SET_ITEM
     * do nothing here. START_NOT_STICKY tells the system not to restart the service after killing
     * it unless more commands are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals("com.example.bts_songs_offline.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.example.bts_songs_offline.AudioCache.action.SAVE_CACHE"))
        {
            String path = intent.getStringExtra("com.example.bts_songs_offline.extra.FILENAME");
            if ((path == null || path.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0)
            {
                path = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change is newer than
            // the last confirmed save.
            boolean changedOnly = intent.getBooleanExtra("com.example.bts_songs_offline.extra.ONLY_IF_CHANGED", false);
            if (!changedOnly || hasUnsavedChanges())
            {
                saveCache(path);
            }
        }
        else if (action.equals("com.example.bts_songs_offline.AudioCache.action.LOAD_CACHE"))
        {
            String path = intent.getStringExtra("com.example.bts_songs_offline.extra.FILENAME");
            if ((path == null || path.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0)
            {
                path = currentFilename;
            }
            loadFile(path);
        }
        else if (action.equals("com.example.bts_songs_offline.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.example.bts_songs_offline.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.example.bts_songs_offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.bts_songs_offline.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.example.bts_songs_offline.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.example.bts_songs_offline.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, play, pi);
        }
        else if (action.equals("com.example.bts_songs_offline.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.example.bts_songs_offline.extra.FROM_URI");
            deleteCachedFile(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    /**
     * Applies FileDownloader replies. A reply tagged with the current file name always updates the
     * current map, while a reply tagged with another file still updates it when the map holds the
     * key. Replies that end a download release the foreground count when the download was counted
     * here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String acFilename = intent.getStringExtra("com.example.bts_songs_offline.extra.AUDIO_CACHE_FILENAME");
            // False for replies without a file name or for another file, as when the current file
            // changed while the download ran.
            final boolean currentCacheUpdated = acFilename != null &&
                    acFilename.equals(currentFilename);
            if ("com.example.bts_songs_offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String key = intent.getStringExtra("com.example.bts_songs_offline.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (currentCacheUpdated || currentCache.contains(key)))
                {
                    String path = intent.getStringExtra("com.example.bts_songs_offline.extra.TO_PATH");
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // The key counts as pending from here on, even for a download this service did
                    // not start.
                    addPendingDownload(key);
                    Intent bcast = new Intent();
                    bcast.setAction("com.example.bts_songs_offline.AudioCache.broadcast.DOWNLOADING");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.example.bts_songs_offline.extra.FROM_URI", key);
                    bcast.putExtra("com.example.bts_songs_offline.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(bcast);
                }
            }
            if ("com.example.bts_songs_offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String key = intent.getStringExtra("com.example.bts_songs_offline.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (currentCacheUpdated || currentCache.contains(key))
                    {
                        String path = intent.getStringExtra("com.example.bts_songs_offline.extra.TO_PATH");
                        // The flag is set before the status, so listeners that react to DOWNLOADED
                        // already see the item flagged.
                        currentCache.setFlag(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean play = intent.getBooleanExtra("com.example.bts_songs_offline.extra.AUTOPLAY", false);
                        if (play)
                        {
                            final PendingIntent activityIntent =
                                    intent.getParcelableExtra("com.example.bts_songs_offline.extra.AUTOPLAY_INTENT");
                            if (activityIntent != null)
                            {
                                try
                                {
                                    // A cancelled pending intent only means the autoplay cannot
                                    // run; the download result stands.
                                    activityIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }
                        // Checked before removePendingDownload, because removing the key would
                        // make isPendingDownload false.
                        boolean countedHere = currentCacheUpdated ||
                                (isPendingDownload(key));
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        if (countedHere)
                        {
                            decrementActiveDownloads();
                        }
                    }
                    // Downloads for another cache file are recorded through AudioCacheUpdater
                    if (!currentCacheUpdated)
                    {
                        String path = intent.getStringExtra("com.example.bts_songs_offline.extra.TO_PATH");
                        if (acFilename != null && acFilename.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0)
                        {
                            final Intent updaterIntent = new Intent(
                                    "com.example.bts_songs_offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.bts_songs_offline.extra.AUDIO_CACHE_FILENAME", acFilename);
                            updaterIntent.putExtra("com.example.bts_songs_offline.extra.KEY", key);
                            updaterIntent.putExtra("com.example.bts_songs_offline.extra.PATH", path);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.example.bts_songs_offline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String key = intent.getStringExtra("com.example.bts_songs_offline.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (currentCacheUpdated || currentCache.contains(key)))
                {
                    // Byte counts are cast to int for the notification's progress bar, and the
                    // content text shows just the file name part of TO_PATH.
                    long progress = intent.getLongExtra("com.example.bts_songs_offline.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.bts_songs_offline.extra.TOTAL_BYTES", 0);
                    String savedPath = intent.getStringExtra("com.example.bts_songs_offline.extra.TO_PATH");
                    String filePart = (savedPath != null) ? getFileName(savedPath) : "";
                    NotificationCompat.Builder nb = getNotificationBuilder();
                    nb.setContentText(filePart)
                            .setProgress((int) total, (int) progress, false);
                    Notification n = nb.build();
                    // Posting under the foreground id replaces the notification startDownload
                    // showed.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            if ("com.example.bts_songs_offline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.example.bts_songs_offline.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (currentCacheUpdated || currentCache.contains(key)))
                {
                    currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                    // Checked before removal, as in the DOWNLOADED branch.
                    boolean countedHere = (currentCacheUpdated ||
                            isPendingDownload(key));
                    removePendingDownload(key);
                    if (countedHere)
                    {
                        decrementActiveDownloads();
                    }
                }
                else if (isPendingDownload(key))
                {
                    // A download for a cache file that is no longer current still ends here.
                    removePendingDownload(key);
                    decrementActiveDownloads();
                }
            }
            if ("com.example.bts_songs_offline.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.example.bts_songs_offline.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (currentCacheUpdated || currentCache.contains(key)))
                {
                    currentCache.setStatus(key, CacheItem.Status.ERROR);
                    String msg = intent.getStringExtra("com.example.bts_songs_offline.extra.ERROR_MESSAGE");
                    // A specific message from the downloader is passed on with the key; otherwise
                    // the generic error without a file is sent.
                    if (msg != null && msg.length() > 0)
                    {
                        final Intent error = new Intent();
                        error.setAction("com.example.bts_songs_offline.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.example.bts_songs_offline.extra.ERROR_MESSAGE", msg);
                        error.putExtra("com.example.bts_songs_offline.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(error);
                    }
                    else
                    {
                        broadcastError();
                    }
                    boolean countedHere = currentCacheUpdated ||
                            (isPendingDownload(key));
                    removePendingDownload(key);
                    if (countedHere)
                    {
                        decrementActiveDownloads();
                    }
                }
                else if (isPendingDownload(key))
                {
                    removePendingDownload(key);
                    decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * Finishes downloads that were recorded in another cache file through AudioCacheUpdater. SAVED
     * completes the download for listeners, while CANCELLED and ERROR only release the pending key
     * and the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.example.bts_songs_offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.example.bts_songs_offline.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Figure out where the file was downloaded to
                    String savedPath = intent.getStringExtra("com.example.bts_songs_offline.extra.PATH");

                    // Kick off the autoplay, if one is requested
                    boolean play = intent.getBooleanExtra("com.example.bts_songs_offline.extra.AUTOPLAY", false);
                    if (play)
                    {
                        final PendingIntent activityIntent =
                                intent.getParcelableExtra("com.example.bts_songs_offline.extra.AUTOPLAY_INTENT");
                        if (activityIntent != null)
                        {
                            try
                            {
                                activityIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // Read before the key is removed; only a counted download lowers
                    // activeDownloads.
                    boolean countedHere = (isPendingDownload(key));
                    removePendingDownload(key);
                    // Broadcast whether or not the key was pending, so listeners always learn that
                    // the file arrived.
                    broadcastDownloaded(key, savedPath);
                    if (countedHere)
                    {
                        decrementActiveDownloads();
                    }
                }
            }
            if ("com.example.bts_songs_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.example.bts_songs_offline.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    removePendingDownload(key);
                    decrementActiveDownloads();
                }
            }
            if ("com.example.bts_songs_offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.example.bts_songs_offline.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    removePendingDownload(key);
                    decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * Applies AudioCacheLoader replies. Merge-mode replies come from mergeFile, and other replies
     * come from loadFile and are applied only for the current or still-loading file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.example.bts_songs_offline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String path = intent.getStringExtra("com.example.bts_songs_offline.extra.FILENAME");
                if (path != null && path.length() > 0)
                {
                    boolean mergeIt = intent.getBooleanExtra("com.example.bts_songs_offline.extra.MERGE_AND_DELETE", false);
                    if (mergeIt)
                    {
                        // On success the merged items changed the current cache, so the change
                        // stamp makes the next save write them.
                        if (removeCache(path))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(path);
                        }
                    }
                    else
                    {
                        // A load that ends after the current file changed is not applied.
                        if (path.equals(currentFilename))
                        {
                            // Merging keeps items that were added to the placeholder map while the
                            // load ran.
                            switchCache(path, true);
                            if (path.equals(nextFilename))
                            {
                                nextFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(path);
                            loadingFilename = "";
                        }
                    }
                }
            }
            if ("com.example.bts_songs_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String path = intent.getStringExtra("com.example.bts_songs_offline.extra.FILENAME");
                // Only the reply for the file still loading is reported and clears
                // loadingFilename.
                if (path != null && path.equals(loadingFilename))
                {
                    broadcastCancelled(path);
                    loadingFilename = "";
                }
            }
            if ("com.example.bts_songs_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String path = intent.getStringExtra("com.example.bts_songs_offline.extra.FILENAME");
                boolean mergeIt = intent.getBooleanExtra("com.example.bts_songs_offline.extra.MERGE_AND_DELETE", false);
                if (mergeIt)
                {
                    // A missing merge source is marked so mergeFile does not request it again; no
                    // error is broadcast for it.
                    markNotFound(AudioCacheService.this, path);
                }
                else
                {
                    if (path != null && path.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.example.bts_songs_offline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String path = intent.getStringExtra("com.example.bts_songs_offline.extra.FILENAME");
                boolean mergeIt = intent.getBooleanExtra("com.example.bts_songs_offline.extra.MERGE_AND_DELETE", false);
                // A failed merge-mode load is ignored, so the file stays unmarked and a later
                // mergeFile may try it again.
                if (!mergeIt)
                {
                    if (path != null && path.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheSaver replies for the file being saved. Any reply clears savingFilename
     * and then loads a queued nextFilename, so a pending load waits for the save to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.example.bts_songs_offline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String path = intent.getStringExtra("com.example.bts_songs_offline.extra.FILENAME");
                // Replies for a file other than the one being saved are ignored. A confirmed save
                // is the only place lastSaveTime moves, to the time the save started, so changes
                // made while it ran stay unsaved.
                if (path != null && path.equals(savingFilename))
                {
                    lastSaveTime = saveStartTime;
                    final Intent bcast = new Intent();
                    bcast.setAction("com.example.bts_songs_offline.AudioCache.broadcast.SAVED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.example.bts_songs_offline.extra.FILENAME", path);
                    localBroadcastManager.sendBroadcast(bcast);
                    savingFilename = "";
                    // The queued file is loaded only after the save reply, so saving one file and
                    // loading the next do not overlap.
                    if (nextFilename != null && nextFilename.length() > 0)
                    {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            // A cancelled save leaves lastSaveTime unchanged, so the cache still counts as
            // unsaved.
            if ("com.example.bts_songs_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String path = intent.getStringExtra("com.example.bts_songs_offline.extra.FILENAME");
                if (path != null && path.equals(savingFilename))
                {
                    broadcastCancelled(path);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0)
                    {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            // A failed save leaves lastSaveTime unchanged, so saveIfChanged will try again.
            if ("com.example.bts_songs_offline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String path = intent.getStringExtra("com.example.bts_songs_offline.extra.FILENAME");
                if (path != null && path.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0)
                    {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }
}

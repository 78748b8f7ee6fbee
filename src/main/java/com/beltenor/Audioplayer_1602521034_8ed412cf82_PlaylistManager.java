/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts that carry a status name,
 * filename or playlist id. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll progress through the static isLoading, isSaving
 * and isExpanding helpers. The static currentPlaylist passes data between requests: a successful
 * load or expand stores it just before broadcasting, an expand reads it as its input, and a save
 * writes it out. Cancel requests are acted on in onStartCommand on the main thread by flagging the
 * running serializer or expander.
 */
package com.beltenor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1602521034_8ed412cf82_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_LOAD = "com.sample_bts_songs_offline.Audioplayer_1602521034_8ed412cf82.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.sample_bts_songs_offline.Audioplayer_1602521034_8ed412cf82.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.sample_bts_songs_offline.Audioplayer_1602521034_8ed412cf82.PlaylistManager.action.EXPAND";
    /**
     * Acted on in onStartCommand as soon as it is delivered rather than after queued work; the
     * queued copy then matches no branch of onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.sample_bts_songs_offline.Audioplayer_1602521034_8ed412cf82.PlaylistManager.action.CANCEL";
    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.sample_bts_songs_offline.Audioplayer_1602521034_8ed412cf82.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without a playlist; its EXTRA_STATUS tells why, such as STALE or
     * NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sample_bts_songs_offline.Audioplayer_1602521034_8ed412cf82.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.sample_bts_songs_offline.Audioplayer_1602521034_8ed412cf82.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.sample_bts_songs_offline.Audioplayer_1602521034_8ed412cf82.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS plus, when known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID; sent for missing
     * input, cancellation and failures of load, expand and save.
     */
    private static final String BROADCAST_ERROR = "com.sample_bts_songs_offline.Audioplayer_1602521034_8ed412cf82.PlaylistManager.broadcast.ERROR";
    // Parameters
    private static final String EXTRA_FILENAME = "com.sample_bts_songs_offline.PlaylistManager.extra.FILENAME";
    /**
     * Each of these four ids must name a string-array resource; onHandleIntent reads them with 0
     * as the default, which names no resource.
     */
    private static final String EXTRA_FILES_RESID = "com.sample_bts_songs_offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.sample_bts_songs_offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.sample_bts_songs_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.sample_bts_songs_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only together with a non-empty EXTRA_FILENAME; see the EXPAND branch.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sample_bts_songs_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns the age check off; createLoadIntent sends 0, so the one-day
     * default applies only when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sample_bts_songs_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.sample_bts_songs_offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.sample_bts_songs_offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file holding the status string, shared between this service and the static query
     * helpers.
     */
    private static final String SHARED_PREF_PLAYLIST_MANAGER = "com.sample_bts_songs_offline.Audioplayer_1602521034_8ed412cf82.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";
    // Default maximum age is 1 day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Builds a LOAD request with max age 0, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602521034_8ed412cf82_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component with a
     * Context; EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Common prefix of the ACTION_ and BROADCAST_ strings; the EXTRA_ keys use a shorter prefix
     * and do not match it.
     */
    public static String getActionPrefix() {
        return "com.sample_bts_songs_offline.Audioplayer_1602521034_8ed412cf82.PlaylistManager.";
    }

    /**
     * Volatile fields: onHandleIntent runs on the worker thread while onStartCommand and
     * onDestroy, which read or change them, run on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives the service instance and can be read through getCurrentPlaylist;
     * written by sendBroadcast and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.Serializer loader;
    private volatile boolean cancelled;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1602521034_8ed412cf82_PlaylistManager() {
        super("Audioplayer_1602521034_8ed412cf82_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a serializer that is not saving is marked cancelled, by setting its state directly;
        // a save is left running.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.Serializer.State.CANCELLED;
        }
        if ((expander != null) &&
            (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is published before validation, so pollers see LOADING even for a request
                // that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // Null and empty filenames are both rejected before any file access.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the read returns: a CANCEL or onDestroy during the read leaves one
                // of these set, and the result is discarded with CANCELLED_LOADING even if a
                // playlist was built.
                if (cancelled ||
                    ((loader != null) && (loader.isCancelled())) ||
                    ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                if (playlist != null) {
                    // sendBroadcast also stores the playlist as currentPlaylist, which a later
                    // EXPAND or SAVE uses.
                    sendBroadcast(broadcastManager, BROADCAST_PLAYLIST_LOADED, playlist, filename);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // this is a saved playlist that must be expanded
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                boolean saveAfterExpanding = false;
                String id = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: filename "" gives false whatever the flag; a missing filename (null)
                // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename);
                saveAfterExpanding &= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before any work, so a CANCEL arriving meanwhile
                        // reaches this expander.
                        expander = new Playlist.Expander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.sourceId = playlist.sourceId;
                            expander.path = playlist.path;
                            expander.server = playlist.server;
                            expander.policy = playlist.policy;
                            // The expanded playlist keeps the original's id, name, sourceId, path,
                            // server and policy, and takes its tracks from the four arrays.
                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, id);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast goes out and before any save
                    // starts.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    sendBroadcast(broadcastManager, BROADCAST_PLAYLIST_EXPANDED, expandedPlaylist, null);
                    if (saveAfterExpanding) {
                        // The save runs on this same worker thread, so its SAVING and SAVED states
                        // follow EXPANDED.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, id);
                }
                return;
            }  else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds when this request runs; savePlaylist
                // reports an error if it is null.
                savePlaylist(getCurrentPlaylist(), filename);
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset on this instance, so LOAD and EXPAND requests still queued on it are
                // reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Serializer.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent matches no branch for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the built playlist, or null when the file is missing, unreadable, stale, cancelled
     * or failed; a cancel or failure without an exception sets no status here and leaves it as it
     * was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Load the playlist from the specified file
        Playlist result = null;
        loader = new Playlist.Serializer();
        if (loader == null) {
            return null;
        }
        try {
            // Age is measured from the moment before the read, so the read's own duration is not
            // counted.
            long currentTime = System.currentTimeMillis();
            loader.read(this, filename);
            if (!loader.isCancelled() &&
                  !loader.isFailed())
            {
                // Check the age
                long age = currentTime - loader.timestamp;
                // Example: with the one-day limit of 86400000 ms, a file stamped two days ago
                // gives age 172800000 and is STALE; a timestamp in the future gives a negative age
                // and is STALE too.
                if ((maxAgeMillisecs > 0L) &&
                    ((age < 0L) || (age > maxAgeMillisecs))) {
                    // The age of the saved playlist exceeds the maximum allowed
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.buildPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent checks for a cancel, so it
                // gets the playlist even if the load is then reported as cancelled.
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException fnfe) {
            // file not found
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Write the specified playlist to the specified file
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader here lets onDestroy see this serializer and, while status is SAVING,
        // leave it to finish.
        loader = new Playlist.Serializer(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string comes from saveStatus as
     * an enum name, which valueOf maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains(SHARED_PREF_STATUS))) {
            String statusString = sharedPreferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    /**
     * Every status change goes through here so the field and the stored copy match.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREF_STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously, so the new status is stored before the broadcast
                // that usually follows.
                editor.commit();
            }
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports this.status, so callers set the status first; a null filename or id leaves that
     * extra out.
     */
    private void sendErrorBroadcast(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private static void sendBroadcast(LocalBroadcastManager broadcastManager, String action, Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so a receiver calling getCurrentPlaylist gets the playlist named
            // by EXTRA_PLAYLIST_ID; a null playlist sends nothing and leaves currentPlaylist
            // unchanged.
            currentPlaylist = playlist;
            if (filename != null) {
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            }
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1602521034_8ed412cf82_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * EXPANDING counts as saving as well as loading, since an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }
}

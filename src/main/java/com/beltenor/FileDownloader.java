/*
 * CANCEL intents are caught in onStartCommand on the main thread, while the worker thread runs one
 * download at a time from the IntentService queue. The two meet through cancels, a thread-safe map
 * of URI to cancel time, which the worker checks before connecting and before writing each chunk.
 * A download that is cancelled or fails deletes its file, and every outcome is broadcast with all
 * the request's extras copied back.
 */
package com.beltenor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the request's extras back, so
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT reach AudioCacheService.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.example.bts_songs_offline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.bts_songs_offline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.bts_songs_offline.extra.";

    /**
     * The TIMESTAMP of the latest CANCEL for each URI: it stops that URI's downloads requested
     * at or before it, running or queued.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Taken here on the main thread, as the playlist managers take theirs: queued behind the
        // running download, it would come too late.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // A CANCEL without TIMESTAMP is stamped with the current time, so it stops every
            // request stamped at or before it; later ones still run.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The CANCEL is still queued to the worker, where onHandleIntent returns on it at once.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // CANCEL was already recorded in onStartCommand, so here it is skipped.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // A request with no TIMESTAMP counts as 0, so any cancel ever recorded for its URI stops
        // it.
        final long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        // Checked before connecting, so a request cancelled while queued makes no network call.
        if (isCancelled(uri, requested))
        {
            broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
            return;
        }
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // getResponseCode below is what actually sends the request with this header.
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // Only 200 passes; any other code, 206 for instance, is reported as ERROR with the
            // code and message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                sendError(intent, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                return;
            }
            final String type = connection.getContentType();
            final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before the check. Example: a type of audio/mpeg; charset=x
            // becomes audio/mpeg, which is then looked up in UNACCEPTABLE_MIME_TYPES. With no
            // Content-Type or no list, nothing is refused.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
            {
                sendError(intent, "Unacceptable MIME type " + type);
                return;
            }
            // DOWNLOADING is sent only after the status and type checks pass.
            broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));
            // getContentLength gives -1 when the length is unknown, and that -1 is what
            // TOTAL_BYTES carries.
            final long total = connection.getContentLength();
            long received = 0;
            boolean cancelled = false;
            // The result is not checked; if the directory cannot be made, opening the file stream
            // throws and the catch below reports it.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                final byte[] buffer = new byte[8192];
                // read comes first, then the cancel check, so a chunk read after a cancel is never
                // written; the loop ends at end of stream, where read returns -1.
                for (int count; (count = in.read(buffer)) > 0 && !(cancelled = isCancelled(uri, requested)); )
                {
                    out.write(buffer, 0, count);
                    received += count;
                    // One PROGRESS broadcast per chunk. Example: a 20000-byte body read in full
                    // buffers reports 8192, 16384 and 20000 bytes.
                    broadcastManager.sendBroadcast(reply(intent, "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", received)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            if (cancelled)
            {
                // The partial file is removed so nothing half-written stays at TO_PATH.
                file.delete();
            }
            broadcastManager.sendBroadcast(reply(intent, cancelled ? "CANCELLED" : "DOWNLOADED"));
        }
        catch (IOException e)
        {
            // Also runs when the file stream never opened; deleting a file that does not exist
            // just returns false.
            file.delete();
            sendError(intent, e.toString());
        }
        finally
        {
            if (connection != null)
            {
                // Being in finally, this also runs on the early returns for a bad status or type.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long requested)
    {
        final Long cancelled = cancels.get(uri);
        // Example: a cancel stamped 1000 stops requests stamped 1000 or less, while one stamped
        // 1001 goes on. Entries are never removed here, so they last as long as this service
        // instance.
        return cancelled != null && cancelled >= requested;
    }

    private Intent reply(Intent request, String outcome)
    {
        return new Intent(BROADCAST + outcome).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void sendError(Intent request, String message)
    {
        // ERROR_MESSAGE holds the HTTP status line, the refused type or the exception's toString.
        broadcastManager.sendBroadcast(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }
}

/*
 * Holds a playlist's tracks and metadata, plus two one-shot jobs that produce one: Serializer
 * reads or writes it with Java serialization, and Expander assembles it from arrays. Both extend
 * Task, whose state moves from PENDING to RUNNING, then to DONE or FAILED, and which any thread
 * can cancel. Every step calls setState first, so a cancellation seen there ends the job. Expander
 * copies its own metadata fields onto the playlist only in build, after all addTracks calls.
 */
package com.beltenor;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. Serializer keeps one in an app-private file; Expander builds one from
 * the string arrays of a playlist's resources.
 */
public class Playlist implements Serializable
{
    final String id;
    final String name;
    String sourceId;
    /**
     * A track's URL is server + path + its file name.
     */
    String server;
    String path;
    String policy;
    String creator;
    String info;
    String annotation;
    String image;
    /**
     * Filled in array order by Expander.addTracks and written along with the playlist, so write
     * fails if an AudioItem cannot be serialized.
     */
    final List<AudioItem> tracks = new ArrayList<AudioItem>();

    Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * The state of a Serializer's or an Expander's run. Set to CANCELLED, from any thread, it
     * stays so: a cancelled run stops before its next step.
     */
    abstract static class Task
    {
        enum State
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so the is-checks on any thread see the latest state without taking the lock.
         */
        volatile State state = State.PENDING;

        boolean isPending()
        {
            return state == State.PENDING;
        }

        boolean isRunning()
        {
            return state == State.RUNNING;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * Returns false, and keeps the state, once cancelled.
         */
        synchronized boolean setState(State next)
        {
            if (state == State.CANCELLED)
            {
                return false;
            }
            state = next;
            return true;
        }
    }

    /**
     * Writes a playlist, with the time it was written, to an app-private file, or reads one back.
     */
    static class Serializer extends Task
    {
        /**
         * Milliseconds since the epoch, set by write when it writes, or by read from the file's
         * first value.
         */
        long timestamp;
        private Playlist playlist;

        Serializer()
        {
        }

        Serializer(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isFailed()
        {
            return state == State.FAILED;
        }

        /**
         * A file that holds no playlist fails without an exception.
         */
        void read(Context context, String filename) throws IOException
        {
            // Reads in the order write wrote: the long timestamp, then the playlist object. A
            // cancelled serializer reads nothing and keeps its timestamp and playlist.
            if (setState(State.RUNNING))
            {
                try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename)))
                {
                    timestamp = in.readLong();
                    playlist = (Playlist) in.readObject();
                    setState(State.DONE);
                }
                catch (ClassNotFoundException | ClassCastException e)
                {
                    setState(State.FAILED);
                }
                catch (IOException e)
                {
                    setState(State.FAILED);
                    throw e;
                }
            }
        }

        Playlist buildPlaylist(Context context)
        {
            // Null for a no-argument serializer whose read has not succeeded.
            return playlist;
        }

        void write(Context context, String filename) throws IOException
        {
            if (setState(State.RUNNING))
            {
                try (ObjectOutputStream out = new ObjectOutputStream(
                        context.openFileOutput(filename, Context.MODE_PRIVATE)))
                {
                    // Taken just before the write, so it records when the file was written.
                    timestamp = System.currentTimeMillis();
                    out.writeLong(timestamp);
                    out.writeObject(playlist);
                    setState(State.DONE);
                }
                catch (IOException e)
                {
                    setState(State.FAILED);
                    throw e;
                }
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays of file names, titles, descriptions and track
     * types, one track each; once cancelled, build() gives null.
     */
    static class Expander extends Task
    {
        private final Playlist playlist;
        String sourceId;
        String server;
        String path;
        String policy;
        String creator;
        String info;
        String annotation;
        String image;

        Expander(String id, String name)
        {
            playlist = new Playlist(id, name);
        }

        void cancel()
        {
            setState(State.CANCELLED);
        }

        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // A missing server or path counts as empty; for example, server "srv/" and path "dir/"
            // give "srv/dir/a" for file "a", using the values set before this call.
            String base = (server != null ? server : "") + (path != null ? path : "");
            // setState(RUNNING) runs before each track, so a cancel between tracks stops the loop.
            // The other three arrays must be at least as long as files.
            for (int i = 0; i < files.length && setState(State.RUNNING); i++)
            {
                playlist.tracks.add(new AudioItem(titles[i], base + files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build()
        {
            // Fails only when cancelled, so a cancelled expander returns null and its possibly
            // partly filled playlist is never handed out.
            if (!setState(State.DONE))
            {
                return null;
            }
            // Metadata set on the expander after addTracks still reaches the playlist, since it is
            // copied only here.
            playlist.sourceId = sourceId;
            playlist.server = server;
            playlist.path = path;
            playlist.policy = policy;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            return playlist;
        }
    }
}

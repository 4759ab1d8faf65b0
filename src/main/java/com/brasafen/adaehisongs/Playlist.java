/*
 * Holds a playlist's thirteen text fields and its tracks, and saves them to or reads them from one
 * JSON file. PlaylistLoader reads in two steps, open and then read, or writes with save. Its state
 * moves from PENDING to RUNNING or SAVING, then to DONE or FAILED, unless it was set to CANCELLED
 * in the meantime. PlaylistExpander builds a playlist in memory from parallel arrays of sources,
 * titles, descriptions and types, and can be cancelled while its loop runs.
 */
package com.brasafen.adaehisongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, metadata and tracks. A playlist file is one JSON object in the app's
 * private files: the fields below by name, and "tracks", an array of {title, source, description,
 * type} objects.
 */
public class Playlist {
    /**
     * The key at each index pairs with the value at the same index in values() and setValues, so
     * all three must keep the same thirteen entries in the same order.
     */
    private static final String[] FIELDS = {"id", "name", "description", "language", "category",
            "version", "title", "folder", "extras", "sourceUrl", "coverUrl", "artist", "type"};

    public String id, name;
    public String description, language, category, version, title, folder, extras,
            sourceUrl, coverUrl, artist, type;
    /**
     * The list itself is final; read and expand fill it with add.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    private String[] values() {
        return new String[]{id, name, description, language, category, version, title, folder,
                extras, sourceUrl, coverUrl, artist, type};
    }

    private void setValues(String[] v) {
        id = v[0]; name = v[1]; description = v[2]; language = v[3]; category = v[4];
        version = v[5]; title = v[6]; folder = v[7]; extras = v[8]; sourceUrl = v[9];
        coverUrl = v[10]; artist = v[11]; type = v[12];
    }

    /**
     * Reads a playlist file (open, then read) or writes one (save). The state is volatile, since a
     * manager cancels it from the main thread while its worker thread loads.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, SAVING, DONE, CANCELLED, FAILED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** The opened file's time, in milliseconds since the epoch. */
        public long lastModified;
        private Playlist playlist;
        private String text;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /**
         * Only the expected state is moved on, so a state set meanwhile by another thread, such as
         * CANCELLED, is left as it is rather than overwritten with DONE or FAILED.
         */
        private void finish(LoaderState from, LoaderState to) {
            if (state == from) {
                state = to;
            }
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void open(Context context, String filename) throws IOException {
            // A loader that is already cancelled returns at once, reads nothing and keeps its
            // CANCELLED state.
            if (isCancelled()) {
                return;
            }
            // RUNNING is set before the file is checked, so any failure below can move the state
            // from RUNNING to FAILED.
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            try {
                // A directory fails this check just as a missing file does; the exception is
                // caught below, marks the loader FAILED, and is thrown on.
                if (!file.isFile()) {
                    throw new FileNotFoundException(file.getPath());
                }
                lastModified = file.lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    // A cancel stops the reading between buffers, and text then holds only the
                    // bytes read so far.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                // The bytes are decoded as UTF-8, the same encoding that save writes.
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                finish(LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
        }

        /** Makes the playlist from the opened file. */
        public Playlist read(Context context) throws IOException {
            try {
                // This parses the text left by open, so read must come after a successful open.
                JSONObject json = new JSONObject(text);
                String[] values = new String[FIELDS.length];
                for (int i = 0; i < FIELDS.length; i++) {
                    // isNull is true for a missing key as well as for a JSON null, so absent
                    // fields become null; a non-string value, such as a number, comes back as its
                    // text from getString.
                    values[i] = json.isNull(FIELDS[i]) ? null : json.getString(FIELDS[i]);
                }
                // The playlist is rebuilt from the file, so its id and name are the ones stored
                // there.
                playlist = new Playlist(null, null);
                playlist.setValues(values);
                // getJSONArray throws when "tracks" is missing, so such a file fails as "Not a
                // playlist file"; a missing key inside a track becomes "" through optString.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    playlist.tracks.add(new AudioItem(t.optString("title"), t.optString("source"),
                            t.optString("description"), t.optString("type")));
                }
            } catch (JSONException | RuntimeException e) {
                finish(LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException("Not a playlist file", e);
            }
            // Only RUNNING turns into DONE; a loader cancelled during read still returns the
            // playlist but stays CANCELLED.
            finish(LoaderState.RUNNING, LoaderState.DONE);
            return playlist;
        }

        /** Writes the playlist to the named private file, replacing it. */
        public void save(Context context, String filename) throws IOException {
            // SAVING is set whatever the state was before, even CANCELLED.
            state = LoaderState.SAVING;
            try {
                JSONObject json = new JSONObject();
                String[] values = playlist.values();
                for (int i = 0; i < FIELDS.length; i++) {
                    // A null field is written as JSONObject.NULL so its key stays in the file, and
                    // read's isNull turns it back into null.
                    json.put(FIELDS[i], values[i] == null ? JSONObject.NULL : values[i]);
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // JSONObject.put with a null value removes the key, so a null track field is
                    // left out of the file and comes back as "" from read's optString.
                    tracks.put(new JSONObject().put("title", item.title).put("source", item.source)
                            .put("description", item.description).put("type", item.type));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces the file's earlier content.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException | IOException e) {
                finish(LoaderState.SAVING, LoaderState.FAILED);
                // A JSONException is wrapped, so callers only ever see an IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish(LoaderState.SAVING, LoaderState.DONE);
        }
    }

    /**
     * Makes a playlist with one track per entry of four string arrays, carrying the metadata that
     * the caller copies into it.
     */
    public static class PlaylistExpander {
        /**
         * The caller sets these fields before expand; they are copied into the playlist only when
         * expand runs.
         */
        public String description, language, category, version, title, folder, extras,
                sourceUrl, coverUrl, artist, type;
        private final String id, name;
        /**
         * Both flags are volatile, so a cancel made on one thread is seen by the expand loop
         * running on another.
         */
        private volatile boolean running, cancelled;
        private Playlist result;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Pending means expand has not started and the expander is not cancelled.
         */
        public boolean isPending() {
            return result == null && !running && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * A shorter array gives "" for the entries it lacks. For example, with 3 files and 1
         * title, tracks 2 and 3 get the title "".
         */
        private static String at(String[] values, int i) {
            return i < values.length ? values[i] : "";
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            running = true;
            Playlist playlist = new Playlist(id, name);
            playlist.setValues(new String[]{id, name, description, language, category, version,
                    title, folder, extras, sourceUrl, coverUrl, artist, type});
            // The files array sets the number of tracks, and a cancel stops the loop early.
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i),
                        at(trackTypes, i)));
            }
            // The result is stored even after a cancel, but build hides it then.
            result = playlist;
            running = false;
            return this;
        }

        /** The expanded playlist, or null when cancelled or not expanded. */
        public Playlist build() {
            return cancelled ? null : result;
        }
    }
}

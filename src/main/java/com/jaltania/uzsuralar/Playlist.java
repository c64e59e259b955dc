/*
 * Holds a playlist and two ways to produce one: PlaylistFile reads and writes it as JSON in
 * private storage with a save timestamp, and PlaylistBuilder assembles it from parallel arrays.
 * Both keep a volatile state that can be set to cancelled and is checked before each track is
 * added, so a cancel leaves a partial track list. A Playlist made from a PlaylistFile copies its
 * share texts and track references.
 */
package com.jaltania.uzsuralar;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** A playlist: its id, name, share texts and tracks. */
public class Playlist {

    public static final class Track {
        /**
         * Immutable, so the same Track objects can be shared between a file's playlist and copies
         * made from it.
         */
        public final String fileName, title, description, trackType;

        Track(String fileName, String title, String description, String trackType) {
            this.fileName = fileName;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id, name;
    public String shareTitle = "", shareText = "", shareSubject = "", shareLink = "";
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The playlist that the file has loaded. */
    Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.name);
        shareTitle = file.playlist.shareTitle;
        shareText = file.playlist.shareText;
        shareSubject = file.playlist.shareSubject;
        shareLink = file.playlist.shareLink;
        // Copies the list, not the tracks.
        tracks.addAll(file.playlist.tracks);
    }

    /** A playlist saved as JSON in the app's private files, with the time it was saved. */
    public static class PlaylistFile {
        enum LoadState { loading, cached, cancelled, error }

        volatile LoadState loadState = LoadState.loading;
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return(loadState == LoadState.cancelled);
        }

        /** Reads the playlist as JSON; a cancel stops the reading of tracks. */
        void load(Context context, String filename) throws IOException {
            // Resets the state, so a cancel set before this call is cleared.
            loadState = LoadState.loading;
            try (Scanner in = new Scanner(context.openFileInput(filename), "UTF-8")) {
                // The \\A delimiter makes next() return the whole file as one token; an empty file
                // throws NoSuchElementException, which is reported as an IOException.
                JSONObject json = new JSONObject(in.useDelimiter("\\A").next());
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.getString("name"));
                // optString gives an empty string for an absent share field, while id, name,
                // timestamp and every track field are required and throw JSONException when
                // missing.
                playlist.shareTitle = json.optString("shareTitle");
                playlist.shareText = json.optString("shareText");
                playlist.shareSubject = json.optString("shareSubject");
                playlist.shareLink = json.optString("shareLink");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new Track(track.getString("fileName"), track.getString("title"), track.getString("description"), track.getString("trackType")));
                }
            } catch (IOException | JSONException | RuntimeException e) {
                loadState = LoadState.error;
                // IOExceptions pass through unchanged; JSON and runtime failures are wrapped so
                // callers handle a single exception type.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            // A cancelled load keeps the cancelled state instead of becoming cached.
            if (!isCancelled()) {
                loadState = LoadState.cached;
            }
        }

        void save(Context context, String filename) throws IOException {
            // The timestamp is taken before writing and stays updated even if the write fails.
            timestamp = System.currentTimeMillis();
            try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("fileName", track.fileName).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                out.write(new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
                        .put("shareTitle", playlist.shareTitle).put("shareText", playlist.shareText)
                        .put("shareSubject", playlist.shareSubject).put("shareLink", playlist.shareLink)
                        .put("tracks", tracks).toString(2));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /** Builds a playlist from parallel arrays of tracks; a cancel stops the adding of tracks. */
    public static class PlaylistBuilder {
        enum ExpandState { loading, expanding, expanded, cancelled }

        volatile ExpandState expandState = ExpandState.loading;
        String shareTitle = "", shareText = "", shareSubject = "", shareLink = "";
        private final Playlist playlist;

        PlaylistBuilder(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * names decides the count; the other arrays need at least as many elements or an
         * ArrayIndexOutOfBoundsException is thrown. Each call appends, so tracks from several
         * calls accumulate.
         */
        PlaylistBuilder addTracks(String[] names, String[] titles, String[] descriptions, String[] trackTypes) {
            expandState = ExpandState.expanding;
            for (int i = 0; i < names.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(names[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return(this);
        }

        Playlist build() {
            // Share texts are copied at build time, so values set on the builder after addTracks
            // still reach the playlist; a cancelled builder still returns its partial playlist.
            playlist.shareTitle = shareTitle;
            playlist.shareText = shareText;
            playlist.shareSubject = shareSubject;
            playlist.shareLink = shareLink;
            if (!isCancelled()) {
                expandState = ExpandState.expanded;
            }
            return(playlist);
        }

        void cancel() {
            expandState = ExpandState.cancelled;
        }

        boolean isCancelled() {
            return(expandState == ExpandState.cancelled);
        }
    }
}

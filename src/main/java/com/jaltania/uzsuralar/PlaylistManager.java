/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every status change goes through
 * setStatus, which also writes the status name to private shared preferences so other components
 * can poll it with readStatus and its helpers. The loaded or expanded playlist is published in a
 * static field read through the package-level accessors. Cancel intents are caught in
 * onStartCommand on the main thread, before they queue, and set flags that the worker checks after
 * each long step.
 */
package com.jaltania.uzsuralar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Action, extra and broadcast names plus the preferences file and key, all assigned in the
     * static initializer at the end of the class.
     */
    private static final String action_load, action_expand, action_save, action_cancel, extra_filename, extra_playlistId, extra_status, extra_files_res_id, extra_titles_res_id, extra_descriptions_res_id, extra_track_types_res_id, status_file, status_key, extra_max_age_millisecs, extra_save_after_expanding, action_prefix, broadcast_playlist_loaded, broadcast_playlist_not_loaded, broadcast_playlist_saved, broadcast_playlist_expanded, broadcast_error;
    /**
     * Set on the main thread and read on the worker thread, hence volatile; it is never reset, so
     * once set every later load or expand in this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The builder and file of the current operation live in fields so a cancel intent or onDestroy
     * can cancel them from another thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by setCurrentPlaylist and by each successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the status; broadcasts send its name, while readStatus returns the copy
     * persisted by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A save in progress is left alone; otherwise a file load that is loading or cached is
        // marked cancelled. An expansion still loading or expanding is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.loadState == Playlist.PlaylistFile.LoadState.loading || playlistFile.loadState == Playlist.PlaylistFile.LoadState.cached))
                playlistFile.loadState = Playlist.PlaylistFile.LoadState.cancelled;
        }

        if (playlistExpander != null && (playlistExpander.expandState == Playlist.PlaylistBuilder.ExpandState.loading || playlistExpander.expandState == Playlist.PlaylistBuilder.ExpandState.expanding))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can interrupt the operation
        // onHandleIntent is running; the cancel intent is still passed to super and onHandleIntent
        // ignores it.
        if (intent != null && action_cancel.equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) playlistFile.loadState = Playlist.PlaylistFile.LoadState.cancelled;
            if (playlistExpander != null) playlistExpander.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action_load.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(extra_filename);
                // Default maximum age is 86400000 ms, one day; a value of 0 or less turns the
                // staleness check off.
                long maxAgeMillisecs = intent.getLongExtra(extra_max_age_millisecs, 86400000L);
                Playlist playlist = null;

                // An absent or empty filename fails at once with ERROR_LOADING and no file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked before the null test, so a load interrupted by a cancel is reported
                    // as cancelled rather than not loaded.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // The broadcast carries whatever status loadPlaylist left, so receivers
                        // can tell why nothing was loaded.
                        Intent i = new Intent();
                        i.setAction(broadcast_playlist_not_loaded);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(extra_status, status.name());
                        i.putExtra(extra_filename, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                    else {
                        Intent i = new Intent();
                        i.setAction(broadcast_playlist_loaded);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast, so receivers calling getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(extra_filename, filename);
                        i.putExtra(extra_playlistId, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            else if (action_expand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                String sourcePlaylistId = null;

                // Snapshot of the current playlist; the expansion builds a new playlist with the
                // same id and name, copies its share fields and adds the tracks listed in four
                // resource string arrays.
                final Playlist originalPlaylist = currentPlaylist;

                if (originalPlaylist != null) {
                    sourcePlaylistId = originalPlaylist.id;

                    int files_res_id = intent.getIntExtra(extra_files_res_id, 0);
                    int titles_res_id = intent.getIntExtra(extra_titles_res_id, 0);
                    int descriptions_res_id = intent.getIntExtra(extra_descriptions_res_id, 0);
                    int track_types_res_id = intent.getIntExtra(extra_track_types_res_id, 0);
                    filename = intent.getStringExtra(extra_filename);
                    // Saving afterwards needs the flag and a filename other than the empty string;
                    // a null filename passes this test but savePlaylist then ends with
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extra_save_after_expanding, false);

                    // A cancel that arrived before the work began stops here, before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else {
                        Resources res = getResources();

                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);

                            String[] names = res.getStringArray(files_res_id);
                            String[] titles = res.getStringArray(titles_res_id);
                            String[] descriptions = res.getStringArray(descriptions_res_id);
                            String[] trackTypes = res.getStringArray(track_types_res_id);

                            playlistExpander.shareTitle = originalPlaylist.shareTitle;
                            playlistExpander.shareText = originalPlaylist.shareText;
                            playlistExpander.shareSubject = originalPlaylist.shareSubject;
                            playlistExpander.shareLink = originalPlaylist.shareLink;
                            playlist = playlistExpander
                                    .addTracks(names, titles, descriptions, trackTypes)
                                    .build()
                            ;
                        }
                    }

                    // The builder can be cancelled from the main thread during addTracks or build;
                    // its result is then discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the original playlist, before currentPlaylist is
                    // replaced.
                    AudioService.notifyPlaylistExpanded(originalPlaylist);

                    Intent i = new Intent();
                    i.setAction(broadcast_playlist_expanded);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    i.putExtra(extra_playlistId, playlist.id);
                    broadcastManager.sendBroadcast(i);

                    // Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED before
                    // PLAYLIST_SAVED or the save error.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else {
                    // Also reached when there was no current playlist to expand, giving an error
                    // broadcast without a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            }
            else if (action_save.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(extra_filename);

                // Saves whichever playlist is current when this intent is handled; a null one ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (action_cancel.equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh; otherwise returns null, with
     * NOT_FOUND, STALE or ERROR_LOADING set, or with the status untouched when the load ended
     * cancelled or in its error state.
     */
    private Playlist loadPlaylist(String filename, long maxCachedDuration_millisecs) {
        Playlist playlist = null;

        // Stored in the field before loading, so a cancel intent can mark it cancelled while load
        // runs.
        playlistFile = new Playlist.PlaylistFile();

        try {
            // Taken before the load, so the age is measured from when the request began.
            long start = System.currentTimeMillis();

            playlistFile.load(this, filename);

            // The playlist is kept only when the load was neither cancelled nor failed.
            if (!playlistFile.isCancelled() && playlistFile.loadState != Playlist.PlaylistFile.LoadState.error) {
                // Example: with a limit of 86400000 ms, a file stamped 90000000 ms before start is
                // stale, as is one stamped after start (negative offset); a limit of 0 accepts any
                // age.
                long offset = start - playlistFile.timestamp;
                // a saved playlist older than the allowed age (or dated in the future) is stale
                if (maxCachedDuration_millisecs > 0 && (offset < 0 || offset > maxCachedDuration_millisecs))
                    setStatus(PlaylistStatus.STALE);
                else {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.notifyPlaylistLoaded(playlist);
                }
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it must be caught first to keep a
            // missing file apart from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Needs a playlist and a non-empty filename; the new file object replaces any loaded one in
     * the field. Status goes SAVING, then SAVED or ERROR_SAVING with the matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

        /**
         * Every change is persisted at once, so readStatus sees it while the service runs and
         * after it stops.
         */
        private void setStatus(PlaylistStatus status) {
            this.status = status;
            saveStatus(status_key, status);
        }

        private void saveStatus(String key, PlaylistStatus value) {
            SharedPreferences preferences = getSharedPreferences(status_file, MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putString(key, value.name());
                    // commit writes synchronously on the worker thread, so the stored status is in
                    // place before the broadcast that follows it.
                    editor.commit();
                }
            }
        }
        /**
         * Returns UNKNOWN when nothing has been stored, otherwise turns the stored name back into
         * the enum.
         */
        static PlaylistStatus readStatus(ContextWrapper context) {
            PlaylistStatus status;

            status = PlaylistStatus.UNKNOWN;

            SharedPreferences preferences = context.getSharedPreferences(status_file, Context.MODE_PRIVATE);
            if (preferences != null && preferences.contains(status_key)) {
                String name = preferences.getString(status_key, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }

            return status;
        }
        /**
         * These helpers read the persisted status, so they report the last status written, not
         * whether the service is running.
         */
        static boolean isExpanding(ContextWrapper context) {
            return readStatus(context) == PlaylistStatus.EXPANDING;
        }
        static boolean isLoadingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);
            return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }
        static boolean isSavingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);
            return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }

    /**
     * A maximum age of 0 turns the staleness check off, so a saved file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(action_load, null, context, PlaylistManager.class);
        intent.putExtra(extra_filename, filename);
        intent.putExtra(extra_max_age_millisecs, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(broadcast_playlist_saved);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(extra_filename, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries the current status name so receivers can tell which operation failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(broadcast_error);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(extra_status, status.name());
        if (filename != null)
            i.putExtra(extra_filename, filename);

        if (playlistId != null)
            i.putExtra(extra_playlistId, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Prefix shared by all action and broadcast names, so receivers can match or build them.
     */
    public static String getActionPrefix() {
            return action_prefix;
        }

    /**
     * Assigned once at class load: actions are action_prefix plus action.NAME, broadcasts
     * action_prefix plus broadcast.NAME, extras share one fixed prefix, and status_file names the
     * preferences file used by saveStatus and readStatus.
     */
    static
    {
        action_prefix = "com.jaltania.uzsuralar.Audioplayer_1592144298_65e91a0503.PlaylistManager.";
        String broadcast_prefix = action_prefix + "broadcast.";

        action_load = action_prefix + "action.LOAD";
        action_expand = action_prefix + "action.EXPAND";
        action_save = action_prefix + "action.SAVE";
        action_cancel = action_prefix + "action.CANCEL";

        extra_filename = "com.jaltania.uzsuralar.PlaylistManager.extra.FILENAME";
        extra_playlistId = "com.jaltania.uzsuralar.PlaylistManager.extra.PLAYLIST_ID";
        extra_status = "com.jaltania.uzsuralar.PlaylistManager.extra.STATUS";

        broadcast_playlist_loaded = broadcast_prefix + "PLAYLIST_LOADED";
        broadcast_playlist_not_loaded = broadcast_prefix + "PLAYLIST_NOT_LOADED";

        broadcast_error = broadcast_prefix + "ERROR";

        extra_max_age_millisecs = "com.jaltania.uzsuralar.PlaylistManager.extra.MAX_AGE_MILLISECS";
        extra_save_after_expanding = "com.jaltania.uzsuralar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        extra_files_res_id = "com.jaltania.uzsuralar.PlaylistManager.extra.FILES_RES_ID";
        extra_titles_res_id = "com.jaltania.uzsuralar.PlaylistManager.extra.TITLES_RES_ID";
        extra_descriptions_res_id = "com.jaltania.uzsuralar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        extra_track_types_res_id = "com.jaltania.uzsuralar.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        broadcast_playlist_saved = broadcast_prefix + "PLAYLIST_SAVED";
        broadcast_playlist_expanded = broadcast_prefix + "PLAYLIST_EXPANDED";

        status_file = "com.jaltania.uzsuralar.Audioplayer_1592144298_65e91a0503.PlaylistManager";
        status_key = "STATUS";
    }
}

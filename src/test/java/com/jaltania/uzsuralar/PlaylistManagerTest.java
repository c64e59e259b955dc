/*
 * Exercises the playlist manager service through Host, with intent lines built from the constants
 * below. It checks save and load round trips, failure statuses, expansion from resource arrays,
 * cancellation, and status reads from another context. The current playlist is static state that
 * each test sets or clears before its commands, and each new Host resets it to null. Outcomes are
 * read from the last recorded broadcast, whose STATUS extra names a PlaylistStatus constant, and
 * from the current playlist afterwards.
 */
package com.jaltania.uzsuralar;

import static com.jaltania.uzsuralar.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Host.intent splits a line on whitespace into the class name, the action, then name=value
     * extras. That is why X starts with a space, to separate each extra.
     */
    private static final String MANAGER = "PlaylistManager " + getActionPrefix() + "action.";
    private static final String BROADCAST = getActionPrefix() + "broadcast.";
    private static final String X = " com.jaltania.uzsuralar.PlaylistManager.extra.";
    private static final String ARRAYS = X + "FILES_RES_ID=@array/playlist_files" + X + "TITLES_RES_ID=@array/playlist_titles"
            + X + "DESCRIPTIONS_RES_ID=@array/playlist_descriptions" + X + "TRACK_TYPES_RES_ID=@array/playlist_track_types";

    private final Host host = new Host(null);

    /**
     * A one-track playlist with both share fields set, so a round trip can check that they
     * survive.
     */
    private static Playlist firstPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p1", "First");
        builder.shareTitle = "title";
        builder.shareLink = "link";
        return builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"about a"}, new String[] {"audio"}).build();
    }

    /**
     * Checks the last broadcast's action and that its STATUS string extra equals the enum
     * constant's name.
     */
    private void assertStatus(String broadcast, PlaylistStatus status) {
        assertEquals(BROADCAST + broadcast, host.last().getAction());
        assertEquals(status.name(), host.last().getStringExtra("com.jaltania.uzsuralar.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        List<Playlist> heard = new ArrayList<>();
        // The listener must be called exactly once, with the very playlist that becomes current
        // after the load.
        AudioService.setPlaylistListener(new AudioService.PlaylistListener() {
            @Override
            public void onPlaylistLoaded(Playlist playlist) {
                heard.add(playlist);
            }

            @Override
            public void onPlaylistExpanded(Playlist playlist) {
            }
        });
        setCurrentPlaylist(firstPlaylist());
        host.start(MANAGER + "SAVE" + X + "FILENAME=p.list");
        assertEquals(BROADCAST + "PLAYLIST_SAVED", host.last().getAction());

        // Clearing the current playlist makes sure the values checked next come from the file.
        setCurrentPlaylist(null);
        host.start(MANAGER + "LOAD" + X + "FILENAME=p.list");
        assertEquals(BROADCAST + "PLAYLIST_LOADED", host.last().getAction());
        assertEquals("p1", host.last().getStringExtra("com.jaltania.uzsuralar.PlaylistManager.extra.PLAYLIST_ID"));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("First", loaded.name);
        assertEquals("title", loaded.shareTitle);
        assertEquals("link", loaded.shareLink);
        assertEquals("about a", loaded.tracks.get(0).description);
        assertEquals(List.of(loaded), heard);
    }

    @Test
    public void failedLoadsAndSavesSayWhy() throws Exception {
        host.start(MANAGER + "LOAD" + X + "FILENAME=missing.list");
        assertStatus("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        // A LOAD with no FILENAME extra fails as ERROR_LOADING. A SAVE while no playlist is
        // current, as the fresh Host leaves it, fails as ERROR_SAVING.
        host.start(MANAGER + "LOAD");
        assertStatus("ERROR", PlaylistStatus.ERROR_LOADING);
        host.start(MANAGER + "SAVE" + X + "FILENAME=p.list");
        assertStatus("ERROR", PlaylistStatus.ERROR_SAVING);

        setCurrentPlaylist(firstPlaylist());
        host.start(MANAGER + "SAVE" + X + "FILENAME=p.list");
        // Sleeping 5 ms makes the save older than a MAX_AGE of 1 ms, sent as a long through the
        // trailing L, so the load reports STALE.
        Thread.sleep(5);
        host.start(MANAGER + "LOAD" + X + "FILENAME=p.list" + X + "MAX_AGE_MILLISECS=1L");
        assertStatus("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
    }

    @Test
    public void expandAddsTheArrayTracksAndSaves() throws Exception {
        setCurrentPlaylist(firstPlaylist());
        // SAVE_AFTER_EXPANDING adds PLAYLIST_SAVED after PLAYLIST_EXPANDED, and these two are the
        // only broadcasts. The id, name and share title are kept, the track count is expected to
        // equal the files array's length, and the last array file comes last.
        host.start(MANAGER + "EXPAND" + ARRAYS + X + "FILENAME=e.list" + X + "SAVE_AFTER_EXPANDING=true");
        assertEquals(List.of(BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED"), host.actions());
        Playlist expanded = getCurrentPlaylist();
        assertEquals("p1", expanded.id);
        assertEquals("First", expanded.name);
        assertEquals("title", expanded.shareTitle);
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_files);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[files.length - 1], expanded.tracks.get(files.length - 1).fileName);

        setCurrentPlaylist(null);
        // With no current playlist, an expand fails with ERROR_EXPANDING.
        host.start(MANAGER + "EXPAND" + ARRAYS);
        assertStatus("ERROR", PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void cancelStopsALoadOrAnExpand() throws Exception {
        setCurrentPlaylist(firstPlaylist());
        host.start(MANAGER + "SAVE" + X + "FILENAME=p.list");

        // The LOAD is only queued, so the CANCEL handled in the same run finds it pending, and the
        // error reports CANCELLED_LOADING. The expand below works the same way.
        host.deliver(Host.intent(MANAGER + "LOAD" + X + "FILENAME=p.list"));
        host.start(MANAGER + "CANCEL");
        assertStatus("ERROR", PlaylistStatus.CANCELLED_LOADING);

        host.deliver(Host.intent(MANAGER + "EXPAND" + ARRAYS));
        host.start(MANAGER + "CANCEL");
        assertStatus("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
    }

    @Test
    public void statusIsReadFromAnotherContext() throws Exception {
        // The wrapper reads status through a context other than the service's own, and it sees
        // UNKNOWN before any command has run.
        ContextWrapper other = new ContextWrapper(RuntimeEnvironment.getApplication());
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(other));

        host.start(MANAGER + "LOAD" + X + "FILENAME=missing.list");
        assertEquals(PlaylistStatus.NOT_FOUND, readStatus(other));
        assertFalse(isLoadingOrExpanding(other));

        // an expand that names no arrays fails on its worker thread and leaves EXPANDING behind
        setCurrentPlaylist(firstPlaylist());
        // Host.start rethrows the failure because it idles the worker looper on the test thread.
        // The status left behind counts as expanding for all three queries.
        assertThrows(Exception.class, () -> host.start(MANAGER + "EXPAND"));
        assertTrue(isExpanding(other));
        assertTrue(isLoadingOrExpanding(other));
        assertTrue(isSavingOrExpanding(other));
    }
}

package com.jaltania.uzsuralar;

/**
 * The player's side of the playlist manager: hands each loaded or expanded playlist to the
 * listener that a caller registers.
 */
public final class AudioService {

    public interface PlaylistListener {
        void onPlaylistLoaded(Playlist playlist);

        void onPlaylistExpanded(Playlist playlist);
    }

    /**
     * Set from one thread and read on PlaylistManager's worker thread, hence volatile; only one
     * listener is kept, and null removes it.
     */
    private static volatile PlaylistListener playlistListener;

    public static void setPlaylistListener(PlaylistListener listener) {
        playlistListener = listener;
    }

    static void notifyPlaylistLoaded(Playlist playlist) {
        // Read once, so a listener cleared between the check and the call can't cause a null call.
        PlaylistListener listener = playlistListener;
        if (listener != null) {
            listener.onPlaylistLoaded(playlist);
        }
    }

    static void notifyPlaylistExpanded(Playlist playlist) {
        PlaylistListener listener = playlistListener;
        if (listener != null) {
            listener.onPlaylistExpanded(playlist);
        }
    }
}

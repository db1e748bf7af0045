package com.zaldanor.bhojpurigana;

/**
 * Where the PlaylistManagers hand over a playlist once it is loaded or expanded. Nothing in the
 * app plays through it yet, so both calls only take the playlist.
 */
final class AudioService {

    /**
     * Called on the manager's worker thread with a playlist that was loaded and found fresh,
     * before the PLAYLIST_LOADED broadcast.
     */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called on the manager's worker thread with the expanded playlist, before the
     * PLAYLIST_EXPANDED broadcast.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }
}

package com.brasafen.adaehisongs;

/**
 * Keeps the playlist that the playlist managers last loaded or expanded.
 */
public final class AudioService {
    /**
     * volatile, so a playlist stored on one thread is seen by readers on any other.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}

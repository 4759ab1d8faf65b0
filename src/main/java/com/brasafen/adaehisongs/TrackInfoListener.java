package com.brasafen.adaehisongs;

/** Takes the answer to a track info request; each screen's callback overrides the one it gets. */
public interface TrackInfoListener {
    /**
     * Both are empty defaults, so an implementer overrides only the answer it asks for.
     */
    default void onTrackInfo(TrackInfo info) {
    }

    default void onTrackInfo(TrackInfoResponse response) {
    }
}

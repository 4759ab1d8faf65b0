package com.brasafen.adaehisongs;

/** SKELETON: to be written (issue 5). */
public interface TrackInfoListener {
    default void onTrackInfo(TrackInfo info) {
    }

    default void onTrackInfo(TrackInfoResponse response) {
    }
}

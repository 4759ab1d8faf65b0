package com.brasafen.adaehisongs;

/** SKELETON: to be written (issue 5). */
public class TrackItemLoader {
    public interface Callback {
        void onEvent(PlayerStateEvent playerStateEvent);

        void onMessage(String msg, int messageId);
    }
}

package com.brasafen.adaehisongs;

/** A state the track loader's player has reached, in the order a track goes through them. */
public enum PlayerStateEvent {
    /**
     * ERROR can come in place of PREPARING, when the source cannot be opened.
     */
    PREPARING, PLAYING, COMPLETED, ERROR
}

package com.brasafen.adaehisongs;

/** SKELETON: to be written (issue 5). */
public class TrackInfo {
    public String artist, album, genre;
}

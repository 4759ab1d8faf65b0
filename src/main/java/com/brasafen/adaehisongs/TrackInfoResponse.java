package com.brasafen.adaehisongs;

/** SKELETON: to be written (issue 5). */
public class TrackInfoResponse {
    public String name, url, host;
}

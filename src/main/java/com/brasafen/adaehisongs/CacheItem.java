package com.brasafen.adaehisongs;

/**
 * One cached track: its key (the URI it downloads from), the file it is kept in, its size, whether
 * it is downloaded (kept), and its state.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String key;
    public String path = "";
    public int size;
    public boolean downloaded;
    /**
     * A new item starts READY and not downloaded, with an empty path and a size of 0.
     */
    public State state = State.READY;

    public CacheItem(String key) {
        this.key = key;
    }

    /** An item that stands for none: empty key and path. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}

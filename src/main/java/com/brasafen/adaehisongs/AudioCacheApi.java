package com.brasafen.adaehisongs;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache (AudioCacheService through its ServiceBinder).
 */
public interface AudioCacheApi {
    /** Told of every state change of a cached item. */
    interface StatusListener {
        /**
         * AudioCacheMap calls this outside its lock, and only when the state really changes, so a
         * listener may call back into the cache.
         */
        void onStatusChanged(String key, CacheItem.State state);
    }

    void selectCache(String acacheFilename);

    void preloadCache(String acacheFilename);

    void setItemKeep(String fromUri, boolean keep);

    void setItemSize(String fromUri, int size);

    void setItemStateAndSize(String fromUri, int size, CacheItem.State state);

    void setItemState(String fromUri, CacheItem.State state);

    String getCacheDirectory();

    boolean isDownloaded(String key);

    String getItemKey(String fileName);

    String getCachedPath(String key);

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean download(String fromUri);

    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteFile(String fromUri);

    void cancelDownload(String fromUri);
}

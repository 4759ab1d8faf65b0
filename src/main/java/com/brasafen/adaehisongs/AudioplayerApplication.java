package com.brasafen.adaehisongs;

import android.app.Application;

/**
 * The app: hands its context to NetworkUtils and the cache folder to AudioCacheMap at start.
 */
public class AudioplayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
        // Application.onCreate runs before any activity or service is created, so those see the
        // cache folder already set.
        AudioCacheMap.init(this);
    }
}

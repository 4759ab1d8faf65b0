package com.brasafen.adaehisongs;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: to be written (issue 3). */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}

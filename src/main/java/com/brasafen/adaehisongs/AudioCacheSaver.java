package com.brasafen.adaehisongs;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: to be written (issue 3). */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}

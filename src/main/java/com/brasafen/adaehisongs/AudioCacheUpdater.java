package com.brasafen.adaehisongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService, started in the foreground, that records a download finished for a cache file
 * other than the current one in that file, then broadcasts SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
    /** Not an R.id, and not the saver's, so each writer has its own notification. */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored.
        if (!"com.brasafen.adaehisongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        String acacheFilename = intent.getStringExtra("com.brasafen.adaehisongs.extra.AUDIO_CACHE_FILENAME"),
                key = intent.getStringExtra("com.brasafen.adaehisongs.extra.KEY");
        String event = "SAVED";
        try {
            // The registered map, else the file's content, else a new map.
            AudioCacheMap map = AudioCacheService.getCache(acacheFilename);
            if (map == null) {
                try {
                    // A file read here gets the default capacity. A missing file starts a new map,
                    // while any other read error reports ERROR and writes nothing.
                    map = AudioCacheLoader.read(this, acacheFilename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // A null path is stored as "". Path and downloaded are set before the state, so a
            // status listener told of DOWNLOADED already sees both.
            map.setPath(key, intent.getStringExtra("com.brasafen.adaehisongs.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            // The whole map is written, replacing the file's content.
            AudioCacheSaver.write(this, acacheFilename, map);
        } catch (IOException | JSONException e) {
            event = "ERROR";
        }
        Intent broadcast = new Intent("com.brasafen.adaehisongs.AudioCacheUpdater.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go along, so the service can start the autoplay.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}

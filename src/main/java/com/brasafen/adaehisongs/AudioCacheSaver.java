package com.brasafen.adaehisongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * IntentService, started in the foreground, that writes a cache map registered with
 * AudioCacheService to the app's private file of the same name, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /** Not an R.id, so it never replaces AudioCacheService's download notification. */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the cache's file writers, on AudioCacheService's channel. */
    static Notification createNotification(Context context) {
        // AudioCacheUpdater uses this notification too, under its own id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setShowWhen(false)
                .build();
    }

    /** Writes the map as the content of the private file, replacing what it held. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE replaces the file's content rather than appending to it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // UTF-8, the encoding AudioCacheLoader.read decodes. toJson holds the map's lock while
            // it builds the string, not while it is written.
            out.write(map.toJson().getBytes("UTF-8"));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Comes first, before any work, since a service started in the foreground has to call
        // startForeground promptly.
        startForeground(NOTIFICATION_ID, createNotification(this));
        String acacheFilename = intent.getStringExtra("com.brasafen.adaehisongs.extra.FILENAME");
        // The service registers the map before it starts the save.
        AudioCacheMap map = AudioCacheService.getCache(acacheFilename);
        String event = "SAVED";
        try {
            // A name with no registered map is an ERROR and leaves the file untouched.
            if (map == null) {
                event = "ERROR";
            } else {
                write(this, acacheFilename, map);
            }
        } catch (IOException | JSONException e) {
            event = "ERROR";
        }
        Intent broadcast = new Intent("com.brasafen.adaehisongs.AudioCacheSaver.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brasafen.adaehisongs.extra.FILENAME", acacheFilename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Runs after the broadcast. Passing true also removes the notification.
        stopForeground(true);
    }
}

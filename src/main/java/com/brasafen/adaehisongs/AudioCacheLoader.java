package com.brasafen.adaehisongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * IntentService that reads a private cache file into a new map, registers it with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** A map of the service's default capacity read from the private file. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // With a non-empty buffer, read never returns 0. It returns -1 at the end, which ends
            // the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // Decoded as UTF-8, the encoding AudioCacheSaver.write uses. The map comes back with no
        // delete or status listener.
        return AudioCacheMap.fromJson(bytes.toString("UTF-8"), AudioCacheService.defaultCacheSize());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The name is sent back in the broadcast so its receiver knows which file the event
        // concerns.
        String acacheFilename = intent.getStringExtra("com.brasafen.adaehisongs.extra.FILENAME");
        String event = "LOADED";
        try {
            // Registered before the broadcast is sent, so a LOADED receiver can already look it
            // up. On any failure nothing is registered.
            AudioCacheService.putCache(acacheFilename, read(this, acacheFilename));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it is caught first.
            event = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            event = "ERROR";
        }
        Intent broadcast = new Intent("com.brasafen.adaehisongs.AudioCacheLoader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brasafen.adaehisongs.extra.FILENAME", acacheFilename);
        // The service merges and deletes the file when the request said so.
        broadcast.putExtra("com.brasafen.adaehisongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.brasafen.adaehisongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

package com.brasafen.adaehisongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads a URI into a file, one request at a time, and broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.brasafen.adaehisongs.FileDownloader.action.CANCEL",
            BROADCAST_PREFIX = "com.brasafen.adaehisongs.FileDownloader.broadcast.";

    /**
     * The time of the last cancel for each URI. onStartCommand fills it on the main thread, so it
     * reaches the download that is running as well as those still queued; a download asked for
     * after the cancel goes ahead.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.brasafen.adaehisongs.extra.FROM_URI"));
        // A cancel counts only when it is at least as recent as the request's timestamp. A request
        // with no timestamp is taken as 0, so any cancel for its URI stops it.
        return cancelTime != null &&
                cancelTime >= request.getLongExtra("com.brasafen.adaehisongs.extra.TIMESTAMP", 0);
    }

    /**
     * The broadcast for an event of the request. It carries the request's extras, so the cache
     * knows the URI, the path, its cache file and the autoplay.
     */
    private Intent createBroadcast(Intent request, String event) {
        Intent intent = new Intent(BROADCAST_PREFIX + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String errorMessage) {
        broadcast(createBroadcast(request, "ERROR")
                .putExtra("com.brasafen.adaehisongs.extra.ERROR_MESSAGE", errorMessage));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken here on the main thread, since onHandleIntent only sees an intent once
        // the ones before it are done.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A later cancel for the same URI overwrites the stored time, and entries are never
            // removed. A cancel with no timestamp is stored as 0.
            cancelTimes.put(intent.getStringExtra("com.brasafen.adaehisongs.extra.FROM_URI"),
                    intent.getLongExtra("com.brasafen.adaehisongs.extra.TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already handled in onStartCommand. Here they only take their turn in
        // the queue and are dropped.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        if (isCancelled(intent)) {
            broadcast(createBroadcast(intent, "CANCELLED"));
            return;
        }
        broadcast(createBroadcast(intent, "DOWNLOADING"));
        File file = new File(intent.getStringExtra("com.brasafen.adaehisongs.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.brasafen.adaehisongs.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.brasafen.adaehisongs.extra.ACCEPT_HEADER"));
            // The type is compared without its parameters, e.g. "text/html; charset=utf-8".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.brasafen.adaehisongs.extra.UNACCEPTABLE_MIME_TYPES");
            // The type is lowercased before the lookup, so the list must hold lower-case types.
            // With no list, or no Content-Type header, nothing is refused.
            if (contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable content type: " + contentType);
                return;
            }
            // getContentLengthLong gives -1 when the server sends no Content-Length, and that -1
            // is passed on as the total.
            long downloadedSoFar = 0, totalDownloadSize = connection.getContentLengthLong();
            // The file is written anew, whatever it held.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The cancel is checked before each read, so a cancel stops the copy within one
                // buffer. One PROGRESS goes out per read, e.g. a 10000-byte body gives at least
                // two: 8192, then 10000.
                for (int n; !isCancelled(intent) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    downloadedSoFar += n;
                    broadcast(createBroadcast(intent, "PROGRESS")
                            .putExtra("com.brasafen.adaehisongs.extra.PROGRESS_BYTES", downloadedSoFar)
                            .putExtra("com.brasafen.adaehisongs.extra.TOTAL_BYTES", totalDownloadSize));
                }
            }
            // Checked again because the loop also ends on a cancel, not only at the end of the
            // stream.
            if (isCancelled(intent)) {
                // The partial file is not kept.
                file.delete();
                broadcast(createBroadcast(intent, "CANCELLED"));
            } else {
                broadcast(createBroadcast(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // Any I/O failure, including a malformed URI, is broadcast as ERROR with the
            // exception's text.
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // This also runs on the early return for an unacceptable type.
                connection.disconnect();
            }
        }
    }
}

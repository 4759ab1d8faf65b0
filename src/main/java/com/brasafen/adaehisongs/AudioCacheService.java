/*
 * Runs an Android service that keeps one audio cache map as current and starts separate services
 * to download, load, save and update cache files, then reacts to their local broadcasts. Public
 * API calls and start commands act on currentCache. A download goes foreground through
 * showForeground, and each completion from the downloader or updater receivers calls
 * finishDownload; the last one saves changed state and leaves the foreground. Saves and loads are
 * coordinated through savingFilename, loadingFilename and pendingFilename, so a load asked for
 * during a save runs only after the saver reports back. A static registry shares maps by filename
 * with the helper services, and status changes, downloads, deletions, loads and saves are
 * rebroadcast to the app through LocalBroadcastManager.
 */
package com.brasafen.adaehisongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi over currentCache: most getters and setters forward to it and fall back
 * to neutral values when it is null, which is the state onDestroy leaves behind.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so registered maps outlive a single service instance. putCache creates it lazily as
     * a ConcurrentHashMap, so other threads can look up entries without extra locking. Keys are
     * cache filenames, and null or empty keys are never stored.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    /**
     * Set in onCreate. Every broadcast helper and every receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Turns downloader events into state changes on currentCache, app broadcasts, notification
     * progress and download accounting. Each handled DOWNLOADED, CANCELLED or ERROR that concerns
     * the current file or a pending download calls finishDownload once, which balances the
     * showForeground call made in downloadFile.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // downloadFile and cancelDownload stamp each request with the currentFilename of that
            // moment, so a mismatch here means another cache was selected while the download ran.
            String acacheFilename = intent.getStringExtra("com.brasafen.adaehisongs.extra.AUDIO_CACHE_FILENAME");
            // Events for another cache file are only handled when the current cache
            // contains the item.
            boolean isCurrent = (acacheFilename != null && acacheFilename.equals(currentFilename));

            if ("com.brasafen.adaehisongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.brasafen.adaehisongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.brasafen.adaehisongs.extra.TO_PATH");
                    currentCache.setState(fromUri, CacheItem.State.DOWNLOADING);

                    // Track it as a pending download.
                    addPendingDownload(fromUri);

                    // addPendingDownload stores into a set, so a URI already recorded by
                    // downloadFile is not added twice. The set only tracks membership; the running
                    // count lives in activeDownloads.
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.brasafen.adaehisongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brasafen.adaehisongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.brasafen.adaehisongs.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.State.DOWNLOADED);

                        // Autoplay is fired here, once the file is in place. A cancelled
                        // PendingIntent is swallowed so that the bookkeeping and broadcasts below
                        // still run.
                        if (intent.getBooleanExtra("com.brasafen.adaehisongs.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.brasafen.adaehisongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing if CanceledException is thrown.
                                }
                            }
                        }

                        // Let the service only care if it is the current file or a pending
                        // download.
                        boolean triggerSave = (isCurrent || isPending(fromUri));

                        // triggerSave is computed before this removal because isPending would
                        // already be false afterwards. The set is reset to null when it becomes
                        // empty, so isPending and addPendingDownload must both accept a null set.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Runs after DOWNLOADED is broadcast, so listeners hear about the file
                        // before a possible save and stopForeground.
                        if (triggerSave) {
                            finishDownload();
                        }
                    }

                    // For a download started under another cache file, AudioCacheUpdater is
                    // started to record the path in that named file. This runs even when the block
                    // above already updated the current map. Example: the download began under
                    // "a.cache" and "b.cache" is now current, so the updater is told to write into
                    // "a.cache".
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.brasafen.adaehisongs.extra.TO_PATH");
                        if (acacheFilename != null && !acacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.brasafen.adaehisongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            // All downloader extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT. AudioCacheUpdaterReceiver reads those two from the
                            // updater's SAVED broadcast to fire autoplay there.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.brasafen.adaehisongs.extra.AUDIO_CACHE_FILENAME", acacheFilename);
                            updateIntent.putExtra("com.brasafen.adaehisongs.extra.KEY", fromUri);
                            updateIntent.putExtra("com.brasafen.adaehisongs.extra.PATH", toPath);
                            // ContextCompat.startForegroundService falls back to a plain
                            // startService below Android O.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Progress only refreshes the foreground notification; it changes neither map state
            // nor counts.
            if ("com.brasafen.adaehisongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.brasafen.adaehisongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
                    long downloadedSoFar = intent.getLongExtra("com.brasafen.adaehisongs.extra.PROGRESS_BYTES", 0),
                            totalDownloadSize = intent.getLongExtra("com.brasafen.adaehisongs.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.brasafen.adaehisongs.extra.TO_PATH"), filename = "";
                    if (toPath != null) {
                        // Takes the last path segment, trying '/' first and then '\\'. For
                        // "/data/files/cache/song.mp3" the index is 17, so the text shown is
                        // "song.mp3". A path with neither separator is shown whole, and a null
                        // path shows an empty text.
                        int separatorIndex = toPath.lastIndexOf('/');
                        if (separatorIndex < 0) {
                            separatorIndex = toPath.lastIndexOf('\\');
                        }
                        if (separatorIndex >= 0) {
                            filename = toPath.substring(separatorIndex + 1);
                        } else {
                            filename = toPath;
                        }
                    }

                    // The builder is shared, so this content text and progress stay on it for
                    // later notifications built from it; downloadFile resets the text to empty
                    // when it goes foreground.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification notification = builder.setContentText(filename)
                            .setProgress((int) totalDownloadSize, (int)downloadedSoFar, false)
                            .build();
                    // Posting with the same ID as startForeground updates the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(AUDIO_DOWNLOAD_NOTIFICATION_ID, notification);
                }
            }
            if ("com.brasafen.adaehisongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brasafen.adaehisongs.extra.FROM_URI");
                // A pending download is still counted when another cache was selected meanwhile.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri) || isPending(fromUri))) {
                    // State is written only when the item belongs to the current cache. A download
                    // that is merely pending from an earlier cache is still counted down below.
                    if (isCurrent || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.State.CANCELLED);
                    }

                    // Let the service only care if it is the current file or a pending
                    // download.
                    boolean triggerSave = (isCurrent || isPending(fromUri));

                    // When triggerSave is false, the event is for neither the current file nor a
                    // pending download, so activeDownloads is left alone and the pending set is
                    // not touched.
                    if (triggerSave) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        finishDownload();
                    }
                }
            }
            if ("com.brasafen.adaehisongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brasafen.adaehisongs.extra.FROM_URI");
                // A pending download is still counted when another cache was selected meanwhile.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri) || isPending(fromUri))) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.State.ERROR);
                    }

                    String errorMessage = intent.getStringExtra("com.brasafen.adaehisongs.extra.ERROR_MESSAGE");
                    // When the downloader sent a message, it goes out in the FILE extra through
                    // broadcastDownloadError; otherwise the generic ERROR with an empty FILE is
                    // sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastDownloadError(errorMessage);
                    } else {
                        broadcastError();
                    }

                    // Let the service only care if it is the current file or a pending
                    // download.
                    boolean triggerSave = (isCurrent || isPending(fromUri));

                    if (triggerSave) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        finishDownload();
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Ends a save started by startSaving. Events are matched against savingFilename, so results
     * for any other file are ignored. Each matched outcome clears savingFilename and then runs a
     * load that onStartCommand deferred into pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brasafen.adaehisongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String acacheFilename = intent.getStringExtra("com.brasafen.adaehisongs.extra.FILENAME");
                if (acacheFilename != null && acacheFilename.equals(savingFilename)) {
                    // Record the time it was saved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(acacheFilename);
                    // Cleared before loadCache runs, so a later LOAD_CACHE in onStartCommand is no
                    // longer deferred.
                    savingFilename = "";

                    // If a load was requested while saving, do it now.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // loadCache clears pendingFilename itself when it accepts the request. The
                        // assignment below matters only when loadCache skips it because the same
                        // file is already loading.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.brasafen.adaehisongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String acacheFilename = intent.getStringExtra("com.brasafen.adaehisongs.extra.FILENAME");
                if (acacheFilename != null && acacheFilename.equals(savingFilename)) {
                    broadcastCancelled(acacheFilename);
                    savingFilename = "";

                    // Load the pending request.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.brasafen.adaehisongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String acacheFilename = intent.getStringExtra("com.brasafen.adaehisongs.extra.FILENAME");
                if (acacheFilename != null && acacheFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    // Load the pending request.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file the saver is writing, or empty when no save is running. A non-empty value
     * makes onStartCommand defer LOAD_CACHE, and startSaving refuses a second save under the same
     * name.
     */
    private String savingFilename;

    /**
     * Handles results of two kinds of loads. Ordinary loads come from loadCache and are matched
     * through loadingFilename and currentFilename. Preloads come from preloadCache, carry the
     * MERGE_AND_DELETE flag, fold another cache file into the current map and then delete that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brasafen.adaehisongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String acacheFilename = intent.getStringExtra("com.brasafen.adaehisongs.extra.FILENAME");
                if (acacheFilename != null && acacheFilename.length() > 0) {
                    if (intent.getBooleanExtra("com.brasafen.adaehisongs.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache with the current one and delete its file.
                        boolean modified = false;
                        // A preload of the current file is not merged into itself: modified stays
                        // false and nothing is broadcast.
                        if (!acacheFilename.equals(currentFilename)) {
                            // Reads the loaded map from the static registry by filename. If no map
                            // is registered under that name, nothing is merged.
                            AudioCacheMap oldCache = getCache(acacheFilename);
                            if (oldCache != null) {
                                // The loaded map is about to become current, so it takes over this
                                // service's delete and status listeners.
                                oldCache.deleteListener = mapListener;
                                oldCache.statusListener = statusListener;
                                if (oldCache != currentCache && currentCache != null) {
                                    // Merge the current cache's items into the loaded one.
                                    oldCache.mergeFrom(currentCache);
                                }
                                // The merged map holds both caches' items and is registered under
                                // currentFilename, so the current file keeps its name while the
                                // preloaded name is removed below. Example: current "a", preload
                                // "old" leaves the registry with "a" mapped to the merged map and
                                // no entry for "old".
                                currentCache = oldCache;
                                // Update the registry to use the updated version.
                                putCache(currentFilename, currentCache);

                                // Start deleting the file.
                                File f = getFileStreamPath(acacheFilename);
                                String fpath = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                            // The result is ignored.
                                        }
                                    });
                                    // Deletion starts without waiting for it. The not-found mark
                                    // written next is what stops preloadCache from asking for this
                                    // file again.
                                    deleteTask.execute(fpath);
                                }

                                // Mark it as not found so it is not preloaded again.
                                markNotFound(AudioCacheService.this, acacheFilename);

                                // Remove the merged cache from the registry.
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(acacheFilename);
                                }

                                // Signal that we did merge, so we will be broadcasting LOADED below.
                                modified = true;
                            }
                        }
                        // Stamped as a change so that the next saveIfChanged writes the merged map
                        // out.
                        if (modified) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(acacheFilename);
                        }
                        // Merge results never touch loadingFilename or pendingFilename, because
                        // preloads are not tracked in them.
                        return;
                    }
                    // We may have switched to another cache before this is loaded. Check for that.
                    if (acacheFilename.equals(currentFilename)) {
                        // If the loader registered a new map under this name, the items added to
                        // the placeholder currentCache while loading are merged into it. If the
                        // registry still holds the placeholder itself, it stays current unchanged.
                        switchCache(acacheFilename, true);

                        // It's possible that this is the pending request to load. Let's erase that
                        // to reflect that this has been loaded.
                        if (acacheFilename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // Record the time it was modified.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(acacheFilename);
                        // Cleared last, so loadCache's guard against loading this file twice holds
                        // until the map has been switched in.
                        loadingFilename = "";
                    }
                }
            }
            if ("com.brasafen.adaehisongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String acacheFilename = intent.getStringExtra("com.brasafen.adaehisongs.extra.FILENAME");
                // Only a cancel for the load tracked in loadingFilename is reported and cleared.
                if (acacheFilename != null && acacheFilename.equals(loadingFilename)) {
                    broadcastCancelled(acacheFilename);
                    loadingFilename = "";
                }
            }
            if ("com.brasafen.adaehisongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String acacheFilename = intent.getStringExtra("com.brasafen.adaehisongs.extra.FILENAME");
                // For a preload, a missing file is remembered in shared preferences so
                // preloadCache skips that name from then on. For an ordinary load, it is reported
                // as an error.
                if (intent.getBooleanExtra("com.brasafen.adaehisongs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, acacheFilename);
                } else {
                    if (acacheFilename != null && acacheFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.brasafen.adaehisongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String acacheFilename = intent.getStringExtra("com.brasafen.adaehisongs.extra.FILENAME");
                // Errors while merging are ignored.
                if (!intent.getBooleanExtra("com.brasafen.adaehisongs.extra.MERGE_AND_DELETE", false)
                        && acacheFilename != null && acacheFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * loadingFilename names the load in progress, currentFilename the file whose map is
     * currentCache, and pendingFilename a load deferred while a save runs. An empty string means
     * none.
     */
    private String loadingFilename, currentFilename = "", pendingFilename = "";

    /**
     * Finishes downloads handed to AudioCacheUpdater because they belonged to another cache file.
     * It broadcasts the result, and for URIs still in pendingDownloads it removes them and calls
     * finishDownload once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brasafen.adaehisongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.brasafen.adaehisongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.brasafen.adaehisongs.extra.PATH");
                    if (intent.getBooleanExtra("com.brasafen.adaehisongs.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.brasafen.adaehisongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing if CanceledException is thrown.
                            }
                        }
                    }
                    // The pending entry is still present only when the downloader's DOWNLOADED
                    // event skipped the current-cache branch, because the current map lacked the
                    // URI. In that case this is the one place the download is counted down;
                    // otherwise it was already counted and only the broadcast repeats.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        finishDownload();
                    } else {
                        // Still send the result, but leave the download count alone.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // Cancel and error from the updater send no broadcast of their own; they only release
            // a pending count.
            if ("com.brasafen.adaehisongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brasafen.adaehisongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        finishDownload();
                    }
                }
            }
            if ("com.brasafen.adaehisongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brasafen.adaehisongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        finishDownload();
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * lastChangeTime is stamped by status changes, loads and merges, and lastSaveTime by a
     * confirmed save. hasPendingChanges compares the two, so equal times, such as both 0 at start,
     * mean there is nothing to save.
     */
    private long lastSaveTime, lastChangeTime;

    /**
     * One private preferences file holds a flag per cache name, keyed by the prefix plus the name,
     * e.g. "notfound_a.cache".
     */
    private static final String SHARED_PREFERENCES_NAME="AudioCacheService",
        PREF_PREFIX_NOTFOUND = "notfound_";

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates: in the
     * field initializer, in onCreate and in switchCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Serves as the delete listener of each map the service makes current. It turns each reported
     * result into a DELETED broadcast, or into an ERROR broadcast carrying the key and a message
     * built from the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created before onCreate with only the delete listener; onCreate attaches statusListener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
    /**
     * Each status change reported to this listener stamps lastChangeTime, so the next
     * saveIfChanged will save. It is then rebroadcast and forwarded to listener when one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };
    private AudioCacheApi.StatusListener listener;

    /**
     * A null value removes the entry, so putCache(name, null) unregisters a name. The registry is
     * created on the first call with a usable key, even when that call removes.
     */
    public static void putCache(String key, AudioCacheMap value) {
        // While we're never going to call this with a null filename, we still check here.
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (value != null) {
                cacheRegistry.put(key, value);
            } else {
                cacheRegistry.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty name, and before any putCache call has created the
     * registry.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(key);
        }
        return null;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * preloadCache in the same process sees the flag immediately.
     */
    private static void markNotFound(Context ctx, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME,
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_PREFIX_NOTFOUND + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver receives only the filename, so the map is first made reachable through the static
     * registry. A repeat save of the name already being saved is refused. A save of a different
     * name replaces savingFilename, after which AudioCacheSaverReceiver ignores results for the
     * earlier save.
     */
    private void startSaving(String acacheFilename, AudioCacheMap aMap) {
        if (acacheFilename != null && acacheFilename.length() > 0 &&
                aMap != null && !acacheFilename.equals(savingFilename)) {
            Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCache(acacheFilename, aMap);
            i.putExtra("com.brasafen.adaehisongs.extra.FILENAME", acacheFilename);
            savingFilename = acacheFilename;
            ContextCompat.startForegroundService(AudioCacheService.this, i);
        }
    }

    /**
     * Makes the map registered for the name current. With no registered map, an empty placeholder
     * is made current and registered, and a load is started; the loader's LOADED event later calls
     * back here with merge set. With a registered map, that map takes over the listeners and, when
     * merge is set, absorbs the items of the outgoing map. In both cases currentFilename is
     * updated last.
     */
    private void switchCache(String acacheFilename, boolean merge) {
        AudioCacheMap aMap = getCache(acacheFilename);
        if (aMap == null) {
            // Start with an empty cache.
            currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
            currentCache.statusListener = statusListener;
            putCache(acacheFilename, currentCache);
            loadCache(acacheFilename);
        } else {
            aMap.deleteListener = mapListener;
            aMap.statusListener = statusListener;
            if (merge && currentCache != null && aMap != currentCache) {
                aMap.mergeFrom(currentCache);
            }
            currentCache = aMap;
        }
        currentFilename = acacheFilename;
    }

    /**
     * Always writes currentCache under the given name. Callers pass currentFilename, except
     * SAVE_CACHE when it carries an explicit FILENAME extra.
     */
    private void saveCache(String acacheFilename) {
        startSaving(acacheFilename, currentCache);
    }

    /**
     * Starts AudioCacheLoader unless that name is already loading, and records the name in
     * loadingFilename so the loader receiver can match CANCELLED, FILE_NOT_FOUND and ERROR. It
     * uses startService, not a foreground start.
     */
    final void loadCache(String acacheFilename) {
        if (acacheFilename != null && acacheFilename.length() > 0 &&
                !acacheFilename.equals(loadingFilename)) {
            Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            i.putExtra("com.brasafen.adaehisongs.extra.FILENAME", acacheFilename);
            loadingFilename = acacheFilename;
            startService(i);
            if (acacheFilename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Every app-facing broadcast carries CATEGORY_DEFAULT and goes through LocalBroadcastManager,
     * so it reaches only receivers in this process that registered for that category.
     */
    final void broadcastLoaded(String acacheFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra("com.brasafen.adaehisongs.extra.FILENAME", acacheFilename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String acacheFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra("com.brasafen.adaehisongs.extra.FILENAME", acacheFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    private static final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;

    /**
     * Start-command actions dispatched in onStartCommand; SET_ITEM is accepted but ignored.
     */
    public static final String ACTION_START = "com.brasafen.adaehisongs.AudioCache.action.START",
            ACTION_DOWNLOAD = "com.brasafen.adaehisongs.AudioCache.action.DOWNLOAD",
            ACTION_DELETE = "com.brasafen.adaehisongs.AudioCache.action.DELETE",
            ACTION_SAVE_CACHE = "com.brasafen.adaehisongs.AudioCache.action.SAVE_CACHE",
            ACTION_LOAD_CACHE = "com.brasafen.adaehisongs.AudioCache.action.LOAD_CACHE",
            ACTION_SET_ITEM = "com.brasafen.adaehisongs.AudioCache.action.SET_ITEM";
    public static final String BROADCAST_DOWNLOADING = "com.brasafen.adaehisongs.AudioCache.broadcast.DOWNLOADING",
            BROADCAST_DOWNLOADED = "com.brasafen.adaehisongs.AudioCache.broadcast.DOWNLOADED",
            BROADCAST_CANCELLED = "com.brasafen.adaehisongs.AudioCache.broadcast.CANCELLED",
            BROADCAST_LOADED = "com.brasafen.adaehisongs.AudioCache.broadcast.LOADED",
            BROADCAST_STATUS_CHANGE = "com.brasafen.adaehisongs.AudioCache.broadcast.STATUS_CHANGE",
            BROADCAST_DELETED = "com.brasafen.adaehisongs.AudioCache.broadcast.DELETED",
            BROADCAST_SAVED = "com.brasafen.adaehisongs.AudioCache.broadcast.SAVED",
            BROADCAST_ERROR = "com.brasafen.adaehisongs.AudioCache.broadcast.ERROR",
            BROADCAST_ALREADY_IN_CACHE = "com.brasafen.adaehisongs.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Extras that onStartCommand reads for ACTION_DOWNLOAD and ACTION_DELETE.
     */
    public static final String EXTRA_FROM_URI = "com.brasafen.adaehisongs.extra.FROM_URI",
            EXTRA_OVERWRITE = "com.brasafen.adaehisongs.extra.OVERWRITE",
            EXTRA_AUTOPLAY = "com.brasafen.adaehisongs.extra.AUTOPLAY",
            EXTRA_AUTOPLAY_INTENT = "com.brasafen.adaehisongs.extra.AUTOPLAY_INTENT";

    /**
     * Switching away from a named cache registers and saves the outgoing map, then switches
     * without merging, so the old file's items stay in their own map. With no name current, the
     * unnamed map's items are merged into the selected cache instead. Example: after downloads
     * with currentFilename "", selectCache("a") carries them into "a"; a later selectCache("b")
     * saves "a" and makes "b" current from its registered map or an empty placeholder.
     */
    @Override
    public final void selectCache(String acacheFilename) {
        // A null name throws NullPointerException here; an empty name is ignored.
        if (acacheFilename.length() > 0) {
            if (currentCache != null) {
                // If selecting same filename, don't do anything.
                if (acacheFilename.equals(currentFilename)) {
                    return;
                }

                // Without a current filename, switch and merge right away.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(acacheFilename, /* merge */true);
                    return;
                }

                // Otherwise, register and save the current cache first.
                putCache(currentFilename, currentCache);
                saveCache(currentFilename);
            }
            // With merge false, the outgoing map stays untouched in the registry under its own
            // name.
            switchCache(acacheFilename, /* merge */false);
        }
    }

    /**
     * These setters forward to currentCache and do nothing when it is null, as after onDestroy.
     */
    @Override
    public final void setItemKeep(String fromUri, boolean keep) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, keep);
        }
    }

    @Override
    public final void setItemSize(String fromUri, int size) {
        if (currentCache != null) {
            currentCache.setSize(fromUri, size);
        }
    }

    @Override
    public final void setItemStateAndSize(String fromUri, int size, CacheItem.State state) {
        if (currentCache != null) {
            currentCache.setStateAndSize(fromUri, size, state);
        }
    }

    @Override
    public final void setItemState(String fromUri, CacheItem.State state) {
        if (currentCache != null) {
            currentCache.setState(fromUri, state);
        }
    }

    /**
     * Getters return neutral values ("", false or CacheItem.empty()) when there is no current map.
     */
    @Override
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    @Override
    public final boolean isDownloaded(String key) {
        if (currentCache != null) {
            return currentCache.isDownloaded(key);
        }
        return false;
    }

    @Override
    public final String getItemKey(String fileName) {
        if (currentCache != null) {
            return currentCache.getKey(fileName);
        }
        return "";

    }

    @Override
    public final String getCachedPath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    /**
     * Plain download: no overwrite and no autoplay. It returns downloadFile's result.
     */
    @Override
    public final boolean download(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Returns true when a current map exists, the network check passes and the item is marked
     * downloaded; the file removal itself may still be running at that point. A missing file or an
     * empty path still yields true. Without network, nothing changes and false is returned.
     */
    @Override
    public final boolean deleteFile(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (currentCache.isDownloaded(fromUri)) {
                    final String path = currentCache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            final AudioCacheMap cache = currentCache;
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteFinished(boolean success) {
                                    if (success) {
                                        // The callback runs after the delete and writes to the
                                        // cache that held the file, even if another cache was
                                        // selected or the service destroyed meanwhile.
                                        cache.setDownloaded(fromUri, false);
                                        cache.setState(fromUri, CacheItem.State.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            // File does not exist, but we still need to remove it from the
                            // downloaded list.
                            currentCache.setDownloaded(fromUri, false);
                            currentCache.setState(fromUri, CacheItem.State.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The request goes to FileDownloader under the
     * current filename, and the resulting CANCELLED broadcast is what updates the state and counts
     * the download down.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.State status = currentCache.getState(fromUri);
            if (status == CacheItem.State.QUEUED ||
                    status == CacheItem.State.DOWNLOADING) {
                Intent i = new Intent(
                        "com.brasafen.adaehisongs.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                i.putExtra("com.brasafen.adaehisongs.extra.FROM_URI", fromUri);
                i.putExtra("com.brasafen.adaehisongs.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.brasafen.adaehisongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(i);
            }
        }
    }

    /**
     * A URI already in pendingDownloads returns true at once without touching activeDownloads.
     * Otherwise showForeground adds one before any checks. Every path that starts no download
     * calls finishDownload to take it back, and a started download is taken back later by a
     * completion receiver.
     */
    @Override
    public final boolean downloadFile(final String fromUri, final boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            // Don't do anything if this fromUri is already in the
            // requested download.
            return true;
        }
        // No matter what happens, we must now assume that we have our hands
        // full, so we go foreground.
        showForeground(getNotificationBuilder().setContentText("").build());
        // Example: with activeDownloads at 0, an already cached file goes 0 to 1 to 0 and stops
        // the foreground. A started download stays at 1 until DOWNLOADED, CANCELLED or ERROR
        // arrives.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // If currentCache has it downloaded and the file exists, broadcast that it is
            // already in the cache and don't download.
            if (!overwrite && currentCache.isDownloaded(fromUri)) {
                // If the flag is set but the file is gone, the item is downloaded again into a
                // freshly created path below.
                final String path = currentCache.getPath(fromUri);
                File f = new File(path);
                if (f.exists()) {
                    currentCache.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    // Nothing is downloaded, so the count that showForeground took is given back.
                    finishDownload();
                    return true;
                }
                // Otherwise fall through to the download-start code below.
            }
            if (NetworkUtils.isAvailable()) {
                currentCache.setState(fromUri, CacheItem.State.QUEUED);
                // Before we even start downloading, we need to make sure the cache directory exists.
                File cd = new File(currentCache.getDirectory());
                cd.mkdirs();

                final String path = currentCache.createPath(fromUri);

                // Record the target path before the download starts.
                currentCache.setPath(fromUri, path);

                Intent i = new Intent(
                        AudioCacheService.this,
                        FileDownloader.class
                );
                i.putExtra("com.brasafen.adaehisongs.extra.FROM_URI", fromUri);
                i.putExtra("com.brasafen.adaehisongs.extra.TO_PATH", currentCache.getPath(fromUri));
                i.putExtra("com.brasafen.adaehisongs.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.brasafen.adaehisongs.extra.AUTOPLAY", autoplay);
                i.putExtra("com.brasafen.adaehisongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                i.putExtra("com.brasafen.adaehisongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra("com.brasafen.adaehisongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false here. The overwrite argument only
                // decides whether an existing cached copy is reused.
                i.putExtra("com.brasafen.adaehisongs.extra.OVERWRITE", false);
                // HTML responses are rejected.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                i.putStringArrayListExtra("com.brasafen.adaehisongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(i);

                // Recorded after the start request, so isPending short-circuits later calls for
                // the same URI until a completion event removes it.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // Reached when the URI is null or empty, there is no current map, or there is no network.
        // The count taken by showForeground is given back and false is returned.
        finishDownload();
        return false;
    }

    /**
     * Skips names flagged as not found, and the current name. Others are loaded with
     * MERGE_AND_DELETE, so AudioCacheLoaderReceiver merges them into the current map and deletes
     * the file. Preloads are not tracked in loadingFilename.
     */
    @Override
    public final void preloadCache(String acacheFilename) {
        // Don't load ones we've already marked as not present.
        if (acacheFilename.length() > 0) {
            boolean isNotFound = false;
            SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME,
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                isNotFound = prefs.getBoolean(PREF_PREFIX_NOTFOUND + acacheFilename, false);
            }
            if (!isNotFound && !acacheFilename.equals(currentFilename)) {
                // This will only load it in the cache map. It will not set it as
                // the current cache on success/file-not-found.
                Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                i.putExtra("com.brasafen.adaehisongs.extra.FILENAME", acacheFilename);
                i.putExtra("com.brasafen.adaehisongs.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    private void broadcastStatusChange(String key, CacheItem.State state) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(CATEGORY_DEFAULT);
        // The state goes out by enum name, so a receiver can rebuild it with
        // CacheItem.State.valueOf.
        intent.putExtra("com.brasafen.adaehisongs.extra.STATUS", state.name());
        intent.putExtra("com.brasafen.adaehisongs.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra("com.brasafen.adaehisongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.brasafen.adaehisongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra("com.brasafen.adaehisongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.brasafen.adaehisongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra("com.brasafen.adaehisongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.brasafen.adaehisongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra("com.brasafen.adaehisongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra("com.brasafen.adaehisongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.brasafen.adaehisongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR is sent in three forms. This one has an empty FILE. broadcastDownloadError puts the
     * message in FILE. broadcastErrorMessage puts the key in FILE and the text in ERROR_MESSAGE.
     * Receivers tell them apart by these extras.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra("com.brasafen.adaehisongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloadError(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra("com.brasafen.adaehisongs.extra.FILE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra("com.brasafen.adaehisongs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.brasafen.adaehisongs.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }


    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFilename. startSaving ignores an empty name, so an unnamed cache is never
     * written.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Created lazily because completion handlers reset the set to null once it is empty.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Every call increments activeDownloads, and each completion event, or a request that starts
     * no download, decrements it. startForeground is called each time with the same ID, which
     * replaces the notification.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(AUDIO_DOWNLOAD_NOTIFICATION_ID, notification);
    }

    /**
     * Counts one download as finished; the last one saves and leaves the foreground.
     */
    private void finishDownload() {
        // An extra call at 0 goes to -1, is clamped back to 0, and still saves and stops the
        // foreground.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * pendingDownloads is null when empty. activeDownloads counts showForeground calls not yet
     * balanced by finishDownload.
     */
    private Set<String> pendingDownloads;
    private int activeDownloads;
    private static final int AUDIO_DOWNLOAD_NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * Channel ID used by the builder, and created in onCreate on Android O and later.
     */
    private static final String AUDIO_MANAGER_NOTIFICATION_CHANNEL = "audio_cache";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Built once and reused, so content text and progress set for one notification stay on the
     * builder until overwritten. setOnlyAlertOnce keeps repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    AUDIO_MANAGER_NOTIFICATION_CHANNEL
            ).setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * broadcastManager must be set before the receivers are registered, and on Android O and later
     * the channel must exist before startForeground posts to it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_MANAGER_NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map, or the shared EMPTY map, with a private one before
        // statusListener is attached, so the listener is never set on AudioCacheMap.EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        currentCache.statusListener = statusListener;

        // Each receiver is registered once per instance; these null checks pair with the nulling
        // in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brasafen.adaehisongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brasafen.adaehisongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brasafen.adaehisongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brasafen.adaehisongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brasafen.adaehisongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brasafen.adaehisongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brasafen.adaehisongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brasafen.adaehisongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brasafen.adaehisongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brasafen.adaehisongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brasafen.adaehisongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brasafen.adaehisongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brasafen.adaehisongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brasafen.adaehisongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brasafen.adaehisongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first. saveIfChanged below can still start a save, but its
        // result broadcast reaches no receiver of this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            // Listeners are detached because the map may live on in the static registry after this
            // instance is gone.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Needs a non-null intent with an action, since both are dereferenced directly.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // A plain start command needs no further handling.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String acacheFilename = intent.getStringExtra("com.brasafen.adaehisongs.extra.FILENAME");
            if (acacheFilename == null || acacheFilename.length() == 0) {
                // Save the currently working on cache.
                if (currentFilename != null && currentFilename.length() > 0) {
                    acacheFilename = currentFilename;
                }
            }
            // ONLY_IF_CHANGED makes the save depend on hasPendingChanges. Without it, the save
            // always starts, subject to startSaving's own checks.
            if (!intent.getBooleanExtra("com.brasafen.adaehisongs.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveCache(acacheFilename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String acacheFilename = intent.getStringExtra("com.brasafen.adaehisongs.extra.FILENAME");
            if (acacheFilename == null || acacheFilename.length() == 0) {
                // Load the currently working on cache.
                if (currentFilename != null && currentFilename.length() > 0) {
                    acacheFilename = currentFilename;
                }
            }
            // Example: while "a" is saving, LOAD_CACHE for "b" sets pendingFilename to "b" and
            // returns; the saver's SAVED, CANCELLED or ERROR for "a" then calls loadCache("b").
            // Only one deferred load is kept, and a second one during the same save replaces the
            // first.
            if (savingFilename.length() > 0) {
                // A load asked during a save waits: the saver's result starts it.
                pendingFilename = acacheFilename;
                return START_NOT_STICKY;
            }
            loadCache(acacheFilename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Ignore SET_ITEM.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // A missing EXTRA_AUTOPLAY_INTENT gives null, which downloadFile leaves out of the
            // downloader request.
            downloadFile(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteFile(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // Always return START_NOT_STICKY so the service isn't restarted.
        return START_NOT_STICKY;
    }

    /**
     * Frees nothing of its own; the maps stay in the static registry.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}

/*
 * Runs playlist work on a background worker thread, one queued request at a time: loading a
 * playlist from a file, expanding the current playlist from string-array resources, and saving it.
 * Each step records a status both in a volatile field and in private SharedPreferences under the
 * key STATUS, so the static isLoading, isSaving and isExpanding helpers can check progress from
 * any component. Results go out as local broadcasts, and AudioService is called directly when a
 * playlist loads or expands. A loaded or expanded playlist is kept in a static field that later
 * EXPAND and SAVE requests use as their input. CANCEL requests are handled on arrival in
 * onStartCommand, ahead of queued work, by setting flags that the worker checks between steps.
 */
package com.brasafen.adaehisongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1623931642_d64d966c1f_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build names from the same prefix.
     */
    public static String getActionPrefix() {
        return "com.brasafen.adaehisongs.Audioplayer_1623931642_d64d966c1f.PlaylistManager.";
    }
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread by setStatus and read in onDestroy on the main thread, which is
     * why it is volatile; it always matches the last value written to preferences by this
     * instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field rather than a local so that onStartCommand and onDestroy can mark an open or
     * save in progress as CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL request and never cleared here; onHandleIntent checks it after a load
     * and before an expand.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives a single service instance: a successful LOAD or EXPAND replaces it,
     * EXPAND reads it as its base and SAVE writes it out.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist because that check
     * only runs for a positive age; an intent sent without this extra gets the 24-hour default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filenameLocation) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audioplayer_1623931642_d64d966c1f_PlaylistManager.class);
        intent.putExtra("com.brasafen.adaehisongs.PlaylistManager.extra.FILENAME", filenameLocation);
        intent.putExtra("com.brasafen.adaehisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * Returns null when open is cancelled or fails, or when the data is stale, missing or
     * unreadable. In the cancelled case the status stays at whatever the caller set, which is
     * LOADING; a failed open sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String urlOrFileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigned before open so that a CANCEL arriving during open can reach this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long time = System.currentTimeMillis();
                loader.open(this, urlOrFileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The age is measured from the time taken before open. With a max age of
                    // 86,400,000 and a lastModified 25 hours old, the age is 90,000,000, so the
                    // status becomes STALE and nothing loads. A negative age, meaning a timestamp
                    // in the future, is also treated as stale.
                    long age = time - loader.lastModified;
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation, so it still receives it when the request then ends as
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * A null playlist, null name or empty name ends at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status goes SAVING then SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlistToSave, String filenameLocation) {
        if (playlistToSave == null || filenameLocation == null || "".equals(filenameLocation)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameLocation, null);
            return;
        }
        // Set here as well as by the SAVE action, because the EXPAND path calls this method while
        // the status is still EXPANDED; onDestroy leaves the loader alone only while the status is
        // SAVING.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlistToSave);
        try {loader.save(this, filenameLocation);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filenameLocation);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameLocation, null);
        }
    }
    /**
     * Call this before any broadcastError, which reads the status field for its STATUS extra.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }
    private void broadcastPlaylistSaved(String filenameLocation) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brasafen.adaehisongs.PlaylistManager.extra.FILENAME", filenameLocation);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * commit writes synchronously on the calling thread, so a static reader that runs after this
     * returns sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        String prefsName = "com.brasafen.adaehisongs.Audioplayer_1623931642_d64d966c1f.PlaylistManager";
        SharedPreferences preferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEdit = preferences.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(key, status.name());
                prefsEdit.commit();
            }
        }
    }
    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for either
     * extra being absent.
     */
    private void broadcastError(String filenameLoc, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brasafen.adaehisongs.PlaylistManager.extra.STATUS", status.name());
        if (filenameLoc != null) {
            intent.putExtra("com.brasafen.adaehisongs.PlaylistManager.extra.FILENAME", filenameLoc);
        }
        if (playlistId != null) {
            intent.putExtra("com.brasafen.adaehisongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * These helpers read the persisted status rather than a service instance, so they work from
     * any ContextWrapper even when the service is not running; the last status written stays there
     * after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Returns UNKNOWN when no STATUS key exists; a stored name is turned back into a constant, for
     * example "SAVED" gives PlaylistStatus.SAVED.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String prefsName = "com.brasafen.adaehisongs.Audioplayer_1623931642_d64d966c1f.PlaylistManager";
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }
    public Audioplayer_1623931642_d64d966c1f_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audioplayer_1623931642_d64d966c1f_PlaylistManager");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A loader is left to finish while the status is SAVING, so a save is not cut short; in
        // any other state a running or saving loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it joins the worker queue, so
        // CANCEL acts at once on the work in progress. The CANCEL intent is still passed to super
        // and queued, where onHandleIntent treats it as a no-op.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored first so isLoading reports true for the whole open and read.
                setStatus(PlaylistStatus.LOADING);
                final String filenameLoc = intent.getStringExtra("com.brasafen.adaehisongs.PlaylistManager.extra.FILENAME");
                // With no extra the default is 86,400,000 ms, which is one day; createLoadIntent
                // always sends 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra("com.brasafen.adaehisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                if (filenameLoc == null || "".equals(filenameLoc)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameLoc, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filenameLoc, maxAgeMillisecs);
                    // A cancel from any of three sources (the flag, the loader or the expander)
                    // turns the result into CANCELLED_LOADING with an error broadcast, even when a
                    // playlist was read.
                    if (!this.cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (newPlaylist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra("com.brasafen.adaehisongs.PlaylistManager.extra.STATUS",status.name());
                            broadcast.putExtra("com.brasafen.adaehisongs.PlaylistManager.extra.FILENAME",filenameLoc);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful, uncancelled
                            // load.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra("com.brasafen.adaehisongs.PlaylistManager.extra.FILENAME", filenameLoc);
                            broadcast.putExtra("com.brasafen.adaehisongs.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameLoc, null);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Read once into a local, so the base cannot change while this request runs.
                final Playlist basePlaylist = currentPlaylist;
                String playlistId = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    final int repertoireResId = intent.getIntExtra("com.brasafen.adaehisongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.brasafen.adaehisongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrResId = intent.getIntExtra("com.brasafen.adaehisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeResId = intent.getIntExtra("com.brasafen.adaehisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final boolean saveFlag;
                    final String filenameLoc = intent.getStringExtra("com.brasafen.adaehisongs.PlaylistManager.extra.FILENAME");
                    // Only an empty name turns saving off. A null name still allows saving if the
                    // flag is set, and savePlaylist then ends with ERROR_SAVING.
                    if ("".equals(filenameLoc)) {
                        saveFlag = false;
                    } else {
                        saveFlag = intent.getBooleanExtra("com.brasafen.adaehisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // Checked before any resource work; returning here leaves the expander field
                    // as it was.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so a CANCEL arriving
                            // meanwhile can call cancel on it.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            String[] repertoire = resources.getStringArray(repertoireResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descrResId);
                            String[] typesTable = resources.getStringArray(trackTypeResId);
                            // The base playlist's source, cover, artist and type are copied onto
                            // the expander, so the expanded playlist keeps them alongside the
                            // tracks built from the four resource arrays.
                            expander.sourceUrl = basePlaylist.sourceUrl;
                            expander.coverUrl = basePlaylist.coverUrl;
                            expander.artist = basePlaylist.artist;
                            expander.type = basePlaylist.type;
                            newPlaylist = expander.expand(repertoire, titles, descriptions, typesTable).build();
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            // The order is: status EXPANDED, then AudioService, then the shared
                            // field and broadcast, then the optional save. The save then moves the
                            // status on to SAVING and SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra("com.brasafen.adaehisongs.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                            if (saveFlag) {
                                savePlaylist(newPlaylist, filenameLoc);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // EXPAND needs a playlist already set by an earlier LOAD or by
                    // setCurrentPlaylist; without one the error broadcast carries neither filename
                    // nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filenameLoc = intent.getStringExtra("com.brasafen.adaehisongs.PlaylistManager.extra.FILENAME");
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filenameLoc);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}

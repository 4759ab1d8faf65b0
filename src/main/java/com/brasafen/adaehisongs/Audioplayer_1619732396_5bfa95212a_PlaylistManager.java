package com.brasafen.adaehisongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * IntentService that loads, expands and saves the playlist on its worker thread, one intent at a
 * time. Status is written to shared preferences so other components can read it through the static
 * helpers.
 */
public class Audioplayer_1619732396_5bfa95212a_PlaylistManager extends IntentService {

  private static final String PACKAGE = "com.brasafen.adaehisongs.Audioplayer_1619732396_5bfa95212a";
  private static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.brasafen.adaehisongs.PlaylistManager.extra.";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  // An action to notify that the playlist was loaded.
  public static final String BROADCAST_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  // An action to notify that the playlist could not be loaded.
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  // An action to notify that the playlist was expanded.
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  // An action to notify that the playlist was saved.
  public static final String BROADCAST_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  // An action to notify that an error occurred with the play list (save, expanding etc.).
  public static final String BROADCAST_ERROR =
      ACTION_PREFIX + "broadcast.ERROR";
  public static final String EXTRA_FILENAME =
      EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_STATUS =
      EXTRA_PREFIX + "STATUS";
  /** Indicates how old the local playlist file can be (milliseconds) before it is considered stale. */
  public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  /** Whether or not the expanded Playlist should be saved (with the specified name). */
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String PREFS_FILE = PACKAGE + ".PlaylistManager";
  /**
   * 1 day in seconds, 86400; the load handler multiplies by 1000 to get 86400000 ms when no max
   * age extra is present.
   */
  static final int MAX_AGE_SECS_DEFAULT = (int) (TimeUnit.DAYS.toSeconds(1L));
  /** The current status of the service. */
  private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader mLoader;
  private volatile boolean mCancelled;
  private volatile Playlist.PlaylistExpander mExpander;
  private LocalBroadcastManager mBroadcaster;
  /** The data for the current playlist. */
  private static Playlist currentPlaylist;

  /**
   * Builds a load intent that puts 0 in the max age extra, so the staleness check is off and the
   * one day default does not apply.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent result = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1619732396_5bfa95212a_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, fileName);
    // Optional (defaults to 24 hours).
    result.putExtra(EXTRA_MAX_AGE, 0L);

    return result;
  }

  /**
   * Load the specified playlist file and return the resulting playlist data.
   * @param fileName The name of the playlist file.
   * @param maxAgeMillis How many milliseconds old the local playlist file can be. 0 disables
   * the check. If older than this threshold, this method returns null and sets the status.
   * @return The resulting playlist data or null if it could not be loaded.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    // The loader is kept in a field so onDestroy and onStartCommand can mark it cancelled while
    // this load is still running.
    if ((mLoader = new Playlist.PlaylistLoader()) != null) {
      try {
        // The time is read before loading, so the time the load takes is not counted in the file's
        // age.
        long now = System.currentTimeMillis();

        mLoader.open(this, fileName);
        // A cancelled loader returns null without setting a status, so the caller's LOADING
        // status is left in place; a failed one sets ERROR_LOADING.
        if (mLoader.isCancelled() || mLoader.hasFailed()) {
          if (mLoader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }

        // Age of the loaded file.
        long modifMillis = now - mLoader.lastModified;
        // A negative age means the file is dated in the future, and it counts as stale too.
        // Example: maxAgeMillis 86400000 and age 90000000 gives STALE.
        if ((maxAgeMillis > 0L) && ((modifMillis < 0L) || (modifMillis > maxAgeMillis))) {
          // File too old: set the status and return null.
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        // Build and return the playlist data.
        Playlist data = mLoader.read(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(data);

        return data;
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist data) {
    currentPlaylist = data;
  }

  /**
   * Null or empty data or file name sets ERROR_SAVING and broadcasts an error instead of saving.
   */
  private void savePlaylist(Playlist data, String fileName) {
    if ((data == null) || (fileName == null) || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);

    mLoader = new Playlist.PlaylistLoader(data);
    try {
      mLoader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(fileName);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  @SuppressWarnings("UnusedDeclaration")
  public Audioplayer_1619732396_5bfa95212a_PlaylistManager() {
    super("Audioplayer_1619732396_5bfa95212a_PlaylistManager");
  }

  /**
   * The in-memory field and the persisted value are updated together, so readStatus in other
   * components matches mStatus.
   */
  private void setStatus(PlaylistStatus status) {
    mStatus = status;
    saveStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    mBroadcaster.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the status is on disk before the next step broadcasts or
        // returns.
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, mStatus.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    mBroadcaster.sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Returns UNKNOWN when no status was ever saved. valueOf throws if the stored text is not a
   * PlaylistStatus name.
   */
  private static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains("STATUS")) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  @Override
  public void onCreate() {
      super.onCreate();
      mBroadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running load is cancelled on destroy, but not while saving, so a save that is in progress
    // is not cut off.
    if ((mStatus != PlaylistStatus.SAVING) && (mLoader != null)
            && (mLoader.isRunning() || mLoader.isSaving())) {
    	mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((mExpander != null) && (mExpander.isRunning() || mExpander.isPending())) {
      mExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The extra is in milliseconds, while the default is stored in seconds and converted here.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE_SECS_DEFAULT * 1000L);
        if ((fileName == null) || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist data = loadPlaylist(fileName, maxAge);
        // Cancellation is checked after the load returns. A cancel request, a cancelled loader or a
        // cancelled expander all end as CANCELLED_LOADING.
        if (mCancelled || ((mLoader != null) && mLoader.isCancelled())
                || ((mExpander != null) && mExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (data != null) {
          // Send a broadcast to notify that the playlist was loaded.
          Intent playlistLoadedIntent = new Intent();
          playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Set before the broadcast is sent, so receivers that call getCurrentPlaylist see the
          // new data.
          currentPlaylist = data;
          playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
          playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, data.id);
          mBroadcaster.sendBroadcast(playlistLoadedIntent);
        } else {
          // Send a broadcast with the status to notify that the playlist could not be loaded.
          Intent playlistNotLoadedIntent = new Intent();
          playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The receiver gets the reason from the status that loadPlaylist set, such as STALE,
          // NOT_FOUND or ERROR_LOADING.
          playlistNotLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
          playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
          mBroadcaster.sendBroadcast(playlistNotLoadedIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist data = getCurrentPlaylist();
        Playlist result = null;
        if (data != null) {
          final String playlistId = data.id;
          // A resource ID defaults to 0 when the extra is absent, and getStringArray throws for 0.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes this test. savePlaylist then rejects it with ERROR_SAVING.
          final boolean savePlaylist = (!"".equals(fileName)
                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          if (mCancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, data.id);
            return;
          } else if (getResources() != null) {
            mExpander = new Playlist.PlaylistExpander(data.id, data.name);
            String[] baseUrls = getResources().getStringArray(filesResId);
            String[] titles = getResources().getStringArray(titlesResId);
            String[] descs = getResources().getStringArray(descsResId);
            String[] trackTypes = getResources().getStringArray(trackTypesResId);

            // Copy the cached info into the expander.
            mExpander.title = data.title;
            mExpander.description = data.description;
            mExpander.folder = data.folder;
            mExpander.extras = data.extras;
            result = mExpander
                    .expand(baseUrls, titles, descs, trackTypes).build();
          }
          // The expander can be cancelled from onStartCommand while build runs, and that result is
          // discarded.
          if ((mExpander != null) && mExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (result != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The expanded result is passed here, and currentPlaylist is replaced with it just
            // below.
            AudioService.onPlaylistExpanded(result);

            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = result;
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
            mBroadcaster.sendBroadcast(playlistExpandedIntent);

            if (savePlaylist) {
              savePlaylist(result, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
      } else if (ACTION_SAVE.equals(action)) {
        // The status is set early so isSavingOrExpanding is true from the moment the intent is
        // handled.
        setStatus(PlaylistStatus.SAVING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        Playlist data = getCurrentPlaylist();
        savePlaylist(data, fileName);
      } else if (ACTION_CANCEL.equals(action)) {
        // Nothing to be done here: mCancelled was already set.
      }
    }
  }

  /**
   * Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy on the
   * worker thread. Any other action is queued as normal.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        mCancelled = true;
        if (mLoader != null) {
        	mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (mExpander != null) {
          mExpander.cancel();
        }
        // stopSelf makes onDestroy run once the current intent finishes. Intents still waiting in
        // the queue are not handled after that.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}

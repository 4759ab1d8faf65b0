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
 * Helper service to manage playlist loading, expansion and saving. Loading and
 * expanding should happen off of the UI thread.
 * 
 */
public class Audioplayer_1619731143_0bcf007c3b_PlaylistManager extends IntentService {

	// Action prefix for both the intents this service responds to, as well as
	// the broadcast intents it emits.
	public static String getActionPrefix() {
		return "com.brasafen.adaehisongs.Audioplayer_1619731143_0bcf007c3b.PlaylistManager.";
	}

	/**
	 * Intent actions and broadcast actions share this prefix, so a receiver filtering on an action
	 * string must match it exactly as built here.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Extras use a shorter prefix than actions; changing either breaks callers that build intents
	 * by hand rather than with these constants.
	 */
	private static final String EXTRA_PREFIX = "com.brasafen.adaehisongs.PlaylistManager.extra.";

	// Actions for various tasks.
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Broadcasts sent out when a playlist has been expanded, loaded or saved,
	// or could not be loaded.
	public static final String BCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	// Broadcast sent out when error occurs.
	public static final String BCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Extras for the above actions.
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	/**
	 * Status code for the most recently started or completed task. This is
	 * saved in shared preferences, and the initial status is 'UNKNOWN'
	 * 
	 * @param context
	 *            Any context that can access shared preferences.
	 * @return true iff the saved status is 'EXPANDING'.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Status code for the most recently started or completed task. This is
	 * saved in shared preferences, and the initial status is 'UNKNOWN'
	 * 
	 * @param context
	 *            Any context that can access shared preferences.
	 * @return true iff the saved status is 'LOADING' or 'EXPANDING'.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Status code for the most recently started or completed task. This is
	 * saved in shared preferences, and the initial status is 'UNKNOWN'
	 * 
	 * @param context
	 *            Any context that can access shared preferences.
	 * @return true iff the saved status is 'SAVING' or 'EXPANDING'.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Helper method to create an intent for the LOAD action.
	 * 
	 * @param context
	 *            The context creating the intent.
	 * @param filename
	 *            The filename of the playlist to load.
	 * @return An intent that can be passed to startService() to load the
	 *         playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1619731143_0bcf007c3b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist; without this extra onHandleIntent would
		// default to a 24 hour limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // no maximum age
		return intent;
	}

	/**
	 * Status code for the most recently started or completed task. This is
	 * saved in shared preferences, and the initial status is 'UNKNOWN'
	 * 
	 * @param context
	 *            Any context that can access shared preferences.
	 * @return The saved status code.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences file name must match the one in saveStatus, or reads would always fall
		// back to UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.brasafen.adaehisongs.Audioplayer_1619731143_0bcf007c3b.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a current
			// PlaylistStatus name, so renaming an enum constant breaks reading an older saved
			// status.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile; it
	 * is never reset, so one CANCEL affects every later task in this service instance.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistExpander expander;

	// localBroadcaster used to broadcast the outcome of each task.
	private LocalBroadcastManager localBroadcaster;

	private volatile Playlist.PlaylistLoader loader;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives the service instance between intents; EXPAND and SAVE read it, so a
	 * LOAD or setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1619731143_0bcf007c3b_PlaylistManager() {
		// Name the worker thread for this service.
		super("Audioplayer_1619731143_0bcf007c3b_PlaylistManager");
	}

	/**
	 * Load the selected playlist into RAM and returns it. If the requested file
	 * is older than maxAgeMilliSec, it will not be loaded and a null playlist
	 * will be returned.
	 * 
	 * Loading is done off of the UI thread, so normally this should be called
	 * from a worker thread.
	 * 
	 * @param filename
	 *            File from which to load the playlist.
	 * @param maxAgeMilliSec
	 *            Maximum age in milliseconds of the requested file. Zero or
	 *            negative implies no maximum age.
	 * @return The loaded playlist or null if the file is older than
	 *         maxAgeMilliSec, or if there is an I/O error (in both cases,
	 *         the relevant status is set).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed open leaves playlist null. A cancel sets no status here,
				// so the status stays as the caller set it; a failure is ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed: nothing to load
					if (loader.hasFailed()) {
						errorStatus = PlaylistStatus.ERROR_LOADING;
					}
				} else {
					// Example: file stamped 10:00, now 10:30 gives an age of 1,800,000 ms; with a
					// 24 hour limit (86,400,000) it is read. A timestamp in the future gives a
					// negative age and counts as stale.
					long fileAge = currentTime - loader.lastModified;
					if (maxAgeMilliSec > 0
							&& (fileAge < 0 || fileAge > maxAgeMilliSec)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the LOADED broadcast is sent by
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Save the supplied playlist to the named file. Saving is done in a worker
	 * thread, so normally this method should not be called from the UI thread.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The filename in which to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or null/empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input or an IOException; the successful path returns before this.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set current status and save to shared preferences.
	 * 
	 * @param status
	 *            The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcast a BCAST_PLAYLIST_SAVED action to listening activities to notify
	 * them that the current playlist has been saved.
	 * 
	 * @param filename
	 *            The name of the file in which the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Broadcast the action to the local app context.
		// This should reach listeners in other activities in the app.
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Save current status to shared preferences.
	 * 
	 * @param key
	 *            The key to store the status (typically 'STATUS')
	 * @param statusCode
	 *            The status to store.
	 */
	private void saveStatus(String key, PlaylistStatus statusCode) {
		SharedPreferences prefs = getSharedPreferences(
				"com.brasafen.adaehisongs.Audioplayer_1619731143_0bcf007c3b.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, statusCode.name());
				// commit is synchronous, so the status is on disk before the next step or
				// broadcast; other processes reading via readStatus see it immediately.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast a BCAST_ERROR action to listening activities to notify them
	 * that the requested task failed.
	 * 
	 * @param filename
	 *            The filename associated with the request (if any) (included if
	 *            non-null).
	 * @param playlistRefId
	 *            The playlist-ref-id associated with the request (if any)
	 *            (included if non-null).
	 */
	private void broadcastError(String filename, 
			String playlistRefId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before each call, so callers must call setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistRefId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistRefId);
		}
		// Broadcast the action to the local app context.
		// This should reach listeners in other activities in the app.
		localBroadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get the LocalBroadcastManager instance, used to broadcast messages to
		// various activities that have bothered to register.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If not saving, cancel load or save.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader
						.isSaving())) {
			// The loader is cancelled by setting its state directly; it has no cancel method like
			// the expander.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * 
	 * Called from a worker thread, so the code may block for I/O.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Missing extra means a 24 hour maximum age: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long maxAgeMilliSec = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename,
							maxAgeMilliSec);
					// Cancellation wins over a result: even a read playlist is reported as
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static current playlist is replaced only on a successful,
						// uncancelled load.
						currentPlaylist = playlist;
						bcast.putExtra(EXTRA_FILENAME, filename);
						bcast.putExtra(
								EXTRA_PLAYLIST_ID,
								playlist.id);
						// Broadcast the action to the local app context.
						// This should reach listeners in other activities
						// in the app.
						localBroadcaster.sendBroadcast(bcast);
					} else {
						Intent bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
						bcast.putExtra(EXTRA_STATUS, status.name());
						bcast.putExtra(EXTRA_FILENAME, filename);
						// Broadcast the action to the local app context.
						// This should reach listeners in other activities in
						// the app.
						localBroadcaster.sendBroadcast(bcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistRefId = playlist == null ? null
						: playlist.id;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					// Zero defaults are not valid resource ids, so getStringArray would throw if a
					// caller omits any of these extras.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean continueWithSave = (!"".equals(filename) 
							&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id, 
									playlist.name);
							String[] files = res
									.getStringArray(filesResId);
							String[] titles = res
									.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.language = playlist.language;
							expander.category = playlist.category;
							expander.version = playlist.version;
							// The expander gets the metadata of the current playlist copied in
							// before expanding, so the result keeps description, language,
							// category and version.
							expandedPlaylist = expander.expand(files,
									titles, descriptions, trackTypes).build();
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_EXPANDED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						bcast.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						// Broadcast the action to the local app context.
						// This should reach listeners in other activities
						// in the app.
						localBroadcaster.sendBroadcast(bcast);
						// Saving runs on this same worker thread after the EXPANDED broadcast, so
						// listeners see EXPANDED before SAVED or ERROR.
						if (continueWithSave) {
							// Will broadcast the status of the operation when
							// done.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistRefId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent would only see it
			// after the running task finished; the intent is still queued and ignored there.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping triggers onDestroy, which repeats the cancellation of an active loader
				// or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

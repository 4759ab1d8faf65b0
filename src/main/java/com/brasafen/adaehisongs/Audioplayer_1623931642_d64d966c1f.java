/*
 * Shows a playlist as a grid of tracks, plays a tapped track and reads metadata of a long-pressed
 * one. It recognises the playlist manager's broadcasts by actions built from the manager's prefix,
 * and on create registers for them before asking for PLAYLIST_FILE to be loaded. NOT_LOADED
 * triggers an expand from resource arrays with saving, while LOADED and EXPANDED fill the grid. A
 * long press shows a progress dialog, posts a timed fallback and reads TrackInfo off the main
 * thread, then runs a listener or an error task on the UI thread. The info action stays disabled
 * until trackInfoLoaded is true and refreshTrackInfo runs.
 */
package com.brasafen.adaehisongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The playlist screen: its manager's playlist as a grid of tracks; a tap plays a track, a long
 * press shows the artist, album and genre its source's metadata holds.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1623931642_d64d966c1f extends Activity implements TrackGridAdapter.Listener {
    static final String PLAYLIST_FILE = "playlist_1623931642_d64d966c1f.json";
    /** How long reading a track's info may take before the fallback shows what the track holds. */
    static final long INFO_TIMEOUT_MS = 10000L;
    /**
     * Every action compared or registered here is this prefix followed by "broadcast." or
     * "action." and a name, as in PREFIX + "broadcast.ERROR".
     */
    private static final String PREFIX = Audioplayer_1623931642_d64d966c1f_PlaylistManager.getActionPrefix();
    /**
     * The extra names are spelled out here rather than taken from the manager, so they take effect
     * only if the manager reads keys of this exact form.
     */
    private static final String EXTRA = "com.brasafen.adaehisongs.PlaylistManager.extra.";
    /**
     * Nothing in this class assigns these; updateTrackViews shows the first six in order, and
     * handleItemResult shows loadErrorMessage on ERROR.
     */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackSource, loadErrorMessage;
    /**
     * Read only by refreshTrackInfo; it is false at start, so the info action begins disabled.
     */
    boolean trackInfoLoaded;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TrackGridAdapter adapter;
    private TextView status;
    /**
     * Kept so refreshTrackInfo can enable or disable it later.
     */
    private View infoAction;
    private ViewGroup infoView;
    private ProgressDialog loadingDialog;
    private TrackItemLoader loader;
    /**
     * The latest posted fallback; hideLoadingDialog removes this instance.
     */
    private Runnable infoFallback;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // A new, empty playlist with this id becomes current before the expand request
                // starts.
                Audioplayer_1623931642_d64d966c1f_PlaylistManager.setCurrentPlaylist(
                        new Playlist("1623931642_d64d966c1f", getString(R.string.app_name)));
                // Expands from four resource arrays and asks for the result to be saved into
                // PLAYLIST_FILE.
                startService(new Intent(PREFIX + "action.EXPAND", null, context,
                        Audioplayer_1623931642_d64d966c1f_PlaylistManager.class)
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                        .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE));
            } else if ((PREFIX + "broadcast.ERROR").equals(action)) {
                Toast.makeText(context, R.string.playlist_error, Toast.LENGTH_LONG).show();
            } else {
                // The remaining registered actions, LOADED and EXPANDED, refill the grid from the
                // manager's current playlist.
                adapter.setTracks(Audioplayer_1623931642_d64d966c1f_PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_screen);
        status = findViewById(R.id.status);
        infoAction = findViewById(R.id.info);
        // There is no check here; a disabled view gets no clicks, so refreshTrackInfo is what
        // gates the dialog.
        infoAction.setOnClickListener(v -> showDialog(2));
        // No info exists yet, so this starts the action disabled.
        refreshTrackInfo();
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        tracks.setAdapter(adapter = new TrackGridAdapter(this));
        infoView = (ViewGroup) getLayoutInflater().inflate(R.layout.track_info, null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers the four broadcast actions the receiver handles.
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + broadcast);
        }
        // Registering before the load starts means its result broadcast already has a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1623931642_d64d966c1f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Also removes the pending fallback, so it cannot run after the activity is destroyed.
        hideLoadingDialog();
        if (loader != null) {
            loader.release();
        }
        super.onDestroy();
    }

    @Override
    public void onPlay(AudioItem item) {
        // The previous loader is released before it is replaced, so at most one is held.
        if (loader != null) {
            loader.release();
        }
        loader = new TrackItemLoader(this, new Audioplayer_1623931642_d64d966c1f_ItemLoaderCallback(this, item));
        loader.play(item.source);
    }

    @Override
    public void onInfo(final AudioItem item) {
        // Any id other than 2 gets the progress dialog from onCreateDialog.
        showDialog(3);
        // The fallback runs after INFO_TIMEOUT_MS, 10000 ms, unless hideLoadingDialog removes it
        // first.
        handler.postDelayed(infoFallback = new Audioplayer_1623931642_d64d966c1f_TrackInfoFallback(this, item),
                INFO_TIMEOUT_MS);
        final TrackInfoListener listener = new Audioplayer_1623931642_d64d966c1f_TrackInfoListener(this, item);
        new AsyncTask<Void, Void, Runnable>() {
            @Override
            protected Runnable doInBackground(Void... none) {
                try {
                    // The metadata is read on the background thread; the listener call is wrapped
                    // in a Runnable so it runs on the UI thread.
                    TrackInfo info = TrackInfo.read(item.source);
                    return () -> listener.onTrackInfo(info);
                } catch (IOException | RuntimeException e) {
                    return new Audioplayer_1623931642_d64d966c1f_TrackInfoError(Audioplayer_1623931642_d64d966c1f.this);
                }
            }

            @Override
            protected void onPostExecute(Runnable answer) {
                // onPostExecute runs on the UI thread, so the listener or error task may touch
                // views.
                answer.run();
            }
        }.execute();
    }

    /** Closes the loading dialog and drops the pending track info fallback. */
    void hideLoadingDialog() {
        // The fallback is removed before the dialog closes, so a finished read does not trigger it
        // later.
        handler.removeCallbacks(infoFallback);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /** The info action shows the last track info once there is one. */
    void refreshTrackInfo() {
        // With trackInfoLoaded false the info action is disabled and ignores clicks.
        infoAction.setEnabled(trackInfoLoaded);
    }

    void updateTrackViews() {
        // The array needs at least six labels and infoView at least six TextView children. For
        // example, i = 3 writes info_line of labels[3] and trackGenre into the fourth child.
        String[] labels = getResources().getStringArray(R.array.info_labels_1623931642);
        String[] values = {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackSource};
        for (int i = 0; i < values.length; i++) {
            ((TextView) infoView.getChildAt(i)).setText(getString(R.string.info_line, labels[i], values[i]));
        }
    }

    void handleItemResult(AudioItem item, PlayerStateEvent event) {
        // Unlike hideLoadingDialog, this leaves any posted info fallback in place.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (event == PlayerStateEvent.PREPARING) {
            loadingDialog = ProgressDialog.show(this, item.title, getString(R.string.loading_track));
        }
        // event.ordinal() indexes player_states, so the array must follow the enum's order; ERROR
        // shows loadErrorMessage instead.
        status.setText(event == PlayerStateEvent.ERROR ? loadErrorMessage : getString(R.string.track_state,
                item.title, getResources().getStringArray(R.array.player_states)[event.ordinal()]));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id; id 2 is the info dialog and every other id gets
        // the progress dialog.
        if (id == 2) {
            return new AlertDialog.Builder(this).setView(infoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        ProgressDialog waiting = new ProgressDialog(this);
        waiting.setMessage(getString(R.string.getting_track_info));
        return waiting;
    }
}

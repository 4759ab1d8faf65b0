/*
 * Shows a playlist as a grid of tracks, plays a tapped track and fetches details of a long-pressed
 * one. On create it registers for the playlist manager's broadcasts and only then asks for
 * PLAYLIST_FILE to be loaded. A NOT_LOADED answer makes the receiver build the playlist from
 * resource arrays through an expand request, while LOADED and EXPANDED fill the grid. A long press
 * shows a progress dialog, arms a timed fallback and runs an HTTP HEAD request off the main
 * thread, whose answer is run on the UI thread. cancelTrackInfoRequest drops both the request and
 * the fallback.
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
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The playlist screen: its manager's playlist as a grid of tracks; a tap plays a track, a long
 * press shows what an HTTP HEAD request tells of the track's source.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1619732396_5bfa95212a extends Activity implements TrackGridAdapter.Listener {
    /**
     * The same name serves the load at start and the save after an expand.
     */
    static final String PLAYLIST_FILE = "playlist_1619732396_5bfa95212a.json";
    /** How long a track info request may take before ShowTrackInfoTask shows what the track holds. */
    static final long INFO_TIMEOUT_MS = 10000L;
    /**
     * Nothing in this class assigns these; updateTrackInfo shows the six info values in this
     * order, and handleTrackEvent shows trackErrorMessage on ERROR.
     */
    String infoTitle, infoName, infoUrl, infoHost, infoComment, infoDescription, trackErrorMessage;
    /**
     * Gates the info button: until it is true a click shows nothing. It is never set in this
     * class.
     */
    boolean infoAvailable;
    /**
     * Bound to the main looper, so the posted fallback runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TrackGridAdapter adapter;
    private TextView status;
    private ViewGroup infoView;
    private ProgressDialog loadingDialog;
    /**
     * At most one loader is held; onPlay and onDestroy release the old one.
     */
    private TrackItemLoader loader;
    /**
     * Only the latest request is kept, so cancelTrackInfoRequest can cancel only that one.
     */
    private AsyncTask<Void, Void, Runnable> infoRequest;
    /**
     * The same instance must be passed to removeCallbacks for the posted fallback to be dropped.
     */
    private Runnable infoFallback;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audioplayer_1619732396_5bfa95212a_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A new, empty playlist with this id is made current before the expand request
                // starts.
                Audioplayer_1619732396_5bfa95212a_PlaylistManager.setCurrentPlaylist(
                        new Playlist("1619732396_5bfa95212a", getString(R.string.app_name)));
                // Expands from four resource arrays and asks for the result to be saved into
                // PLAYLIST_FILE.
                startService(new Intent(Audioplayer_1619732396_5bfa95212a_PlaylistManager.ACTION_EXPAND, null,
                        context, Audioplayer_1619732396_5bfa95212a_PlaylistManager.class)
                        .putExtra(Audioplayer_1619732396_5bfa95212a_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                        .putExtra(Audioplayer_1619732396_5bfa95212a_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                        .putExtra(Audioplayer_1619732396_5bfa95212a_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                        .putExtra(Audioplayer_1619732396_5bfa95212a_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                        .putExtra(Audioplayer_1619732396_5bfa95212a_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                        .putExtra(Audioplayer_1619732396_5bfa95212a_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
            } else if (Audioplayer_1619732396_5bfa95212a_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                Toast.makeText(context, R.string.playlist_error, Toast.LENGTH_LONG).show();
            } else {
                // Any other registered action, that is LOADED or EXPANDED, refills the grid from
                // the manager's current playlist.
                adapter.setTracks(Audioplayer_1619732396_5bfa95212a_PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_screen);
        status = findViewById(R.id.status);
        findViewById(R.id.info).setOnClickListener(v -> {
            if (infoAvailable) {
                showDialog(2);
            }
        });
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        tracks.setAdapter(adapter = new TrackGridAdapter(this));
        // Inflated once without a parent; updateTrackInfo writes into its children and dialog 2
        // shows it.
        infoView = (ViewGroup) getLayoutInflater().inflate(R.layout.track_info, null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(Audioplayer_1619732396_5bfa95212a_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1619732396_5bfa95212a_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1619732396_5bfa95212a_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1619732396_5bfa95212a_PlaylistManager.BROADCAST_ERROR);
        // Registering before the load starts means its result broadcast already has a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1619732396_5bfa95212a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // The pending request and fallback are dropped so neither runs against a destroyed
        // activity.
        cancelTrackInfoRequest();
        dismissProgressDialog();
        if (loader != null) {
            loader.release();
        }
        super.onDestroy();
    }

    @Override
    public void onPlay(AudioItem item) {
        // The previous loader is released before it is replaced.
        if (loader != null) {
            loader.release();
        }
        loader = new TrackItemLoader(this, new TrackItemLoadCallback(this, item));
        loader.play(item.source);
    }

    @Override
    public void onInfo(final AudioItem item) {
        // Any id other than 2 gets the progress dialog from onCreateDialog, so 3 shows the
        // "getting track info" message.
        showDialog(3);
        // The fallback runs after INFO_TIMEOUT_MS, 10000 ms, unless cancelTrackInfoRequest removes
        // it first; onInfo itself never removes it.
        handler.postDelayed(infoFallback = new ShowTrackInfoTask(this, item), INFO_TIMEOUT_MS);
        final TrackInfoCallback callback = new TrackInfoCallback(this, item);
        infoRequest = new AsyncTask<Void, Void, Runnable>() {
            @Override
            protected Runnable doInBackground(Void... none) {
                try {
                    // The HEAD request runs on the background thread; the callback is wrapped in a
                    // Runnable so it runs later on the UI thread.
                    TrackInfoResponse response = TrackInfoResponse.head(item.source);
                    return () -> callback.onTrackInfo(response);
                } catch (IOException e) {
                    // A failed request yields the failure task instead of the callback.
                    return new TrackInfoFailureTask(Audioplayer_1619732396_5bfa95212a.this);
                }
            }

            @Override
            protected void onPostExecute(Runnable answer) {
                // Runs on the UI thread; a cancelled AsyncTask calls onCancelled instead, so a
                // dropped request's answer never runs.
                answer.run();
            }
        }.execute();
    }

    /** Drops the track info request, so its answer is not shown, and the pending fallback. */
    void cancelTrackInfoRequest() {
        if (infoRequest != null) {
            // Passing true may also interrupt the background thread while it waits on the request.
            infoRequest.cancel(true);
        }
        handler.removeCallbacks(infoFallback);
    }

    void dismissProgressDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    void updateTrackInfo() {
        // The array needs at least six labels and infoView at least six TextView children. For
        // example, i = 2 writes info_line of labels[2] and infoUrl into the third child.
        String[] labels = getResources().getStringArray(R.array.info_labels_1619732396);
        String[] values = {infoTitle, infoName, infoUrl, infoHost, infoComment, infoDescription};
        for (int i = 0; i < values.length; i++) {
            ((TextView) infoView.getChildAt(i)).setText(getString(R.string.info_line, labels[i], values[i]));
        }
    }

    void handleTrackEvent(AudioItem item, PlayerStateEvent event) {
        // Closing the old dialog first keeps a new PREPARING dialog from stacking on it.
        dismissProgressDialog();
        if (event == PlayerStateEvent.PREPARING) {
            loadingDialog = ProgressDialog.show(this, item.title, getString(R.string.loading_track));
        }
        // event.ordinal() indexes player_states, so the array must list states in the enum's
        // order; ERROR shows trackErrorMessage instead.
        status.setText(event == PlayerStateEvent.ERROR ? trackErrorMessage : getString(R.string.track_state,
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

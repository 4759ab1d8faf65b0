/*
 * Robolectric tests for the Audioplayer_1619732396_5bfa95212a screen. launch writes a playlist
 * file of the given tracks (or none), routes AsyncTask work into the requests list, builds the
 * activity and lets StartApp run the services it started, so the grid is filled before any check.
 * Tests click cells to play through ShadowMediaPlayer and long-click cells to fetch track info
 * from a local HttpServer, then check the grid text, dialogs, status text and toasts. text and
 * dialogText are static so the other audioplayer test can reuse them.
 */
package com.brasafen.adaehisongs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1619732396_5bfa95212aTest {
    /**
     * Background tasks held by the overridden executor. A test runs one with
     * requests.remove(0).run(), which decides whether a request finishes before or after the
     * main-looper timeout.
     */
    private final List<Runnable> requests = new ArrayList<>();
    private Audioplayer_1619732396_5bfa95212a screen;

    /** Starts the screen over a playlist file of these tracks (none: no file) and runs its manager. */
    private void launch(AudioItem... tracks) throws IOException {
        // Clears the manager's static playlist so tracks from an earlier launch don't show up in
        // this one.
        Audioplayer_1619732396_5bfa95212a_PlaylistManager.setCurrentPlaylist(null);
        if (tracks.length > 0) {
            Playlist playlist = new Playlist("test", "Test");
            playlist.tracks.addAll(Arrays.asList(tracks));
            new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(),
                    Audioplayer_1619732396_5bfa95212a.PLAYLIST_FILE);
        }
        // With requests::add as executor, no AsyncTask body runs until the test takes it from the
        // list.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        screen = Robolectric.buildActivity(Audioplayer_1619732396_5bfa95212a.class).setup().get();
        // The screen has started its playlist manager during setup; running it delivers its
        // broadcasts before the test reads the grid.
        StartApp.runStartedServices();
    }

    /**
     * Cell i of the tracks grid: a click plays it and a long click asks for its info.
     */
    private View cell(int i) {
        return ((ViewGroup) screen.findViewById(R.id.tracks)).getChildAt(i);
    }

    /** The texts a view shows, each followed by "|". */
    static String text(View view) {
        // Recursive: a TextView gives its text plus "|", a ViewGroup joins its children's results
        // in order, and any other view gives "". For example, a grid of TextViews "A" and "B"
        // gives "A|B|".
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails while only a ProgressDialog is latest or the dialog is closed. The text covers the
        // whole decor view, so title and message lines both appear.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return text(dialog.getWindow().getDecorView());
    }

    @Test
    public void expandsOrLoadsThePlaylistIntoTheGrid() throws IOException {
        // With no file the screen expands its built-in tracks. With a file of one track, the grid
        // shows just that track.
        launch();
        assertEquals("Track 1|Track 2|Track 3|", text(screen.findViewById(R.id.tracks)));
        launch(new AudioItem("Song A", "https://a.test/a.mp3", "A", "audio/mpeg"));
        assertEquals("Song A|", text(screen.findViewById(R.id.tracks)));
    }

    @Test
    public void playsAPickedTrack() throws IOException {
        // MediaInfo(5000, 100) is a 5000 ms track that takes 100 ms to prepare, so idling 100 ms
        // below finishes preparing. The second source throws IOException when it is opened.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://a.test/1.mp3"),
                new ShadowMediaPlayer.MediaInfo(5000, 100));
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://a.test/2.mp3"), new IOException());
        launch(new AudioItem("Song 1", "https://a.test/1.mp3", "", ""),
                new AudioItem("Song 2", "https://a.test/2.mp3", "", ""));
        TextView status = screen.findViewById(R.id.status);
        cell(0).performClick();
        // Picking a track shows a progress dialog and "Preparing" status until the player reports
        // that it is prepared.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        assertEquals("Song 1: Preparing", status.getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Song 1: Playing", status.getText().toString());
        assertTrue(!loading.isShowing());
        cell(1).performClick();
        // The failing source leaves no player running, and the status names the URL it could not
        // open.
        assertEquals("Cannot open https://a.test/2.mp3", status.getText().toString());
    }

    @Test
    public void showsTrackInfoFromAHeadRequest() throws IOException {
        // Port 0 lets the system pick a free port, and base uses the port actually bound. The
        // handler answers /old/x with a 302 to /new/x, /new/ paths with 200, and anything else
        // with 404, all with no body (-1).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/old/")) {
                exchange.getResponseHeaders().add("Location", "/new/" + path.substring(5));
            }
            exchange.sendResponseHeaders(path.startsWith("/old/") ? 302 : path.startsWith("/new/") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            launch(new AudioItem("Song 1", base + "/old/one.mp3", "First", ""),
                    new AudioItem("Song 2", base + "/gone.mp3", "Second", ""));
            cell(0).performLongClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            // The request runs before the timeout is idled, so its answer wins. The dialog shows
            // the redirected URL, its last path segment as the name, and the host.
            requests.remove(0).run();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1619732396_5bfa95212a.INFO_TIMEOUT_MS));
            assertTrue(dialogText().contains("Title: Song 1|Name: one.mp3|URL: " + base + "/new/one.mp3|Host: 127.0.0.1|Comment: |Description: First|"));
            // No answer in time: the fallback shows what the track holds, and the late answer is dropped.
            cell(0).performLongClick();
            // This time the timeout elapses first. The late request then runs, and its result must
            // not replace the fallback dialog.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1619732396_5bfa95212a.INFO_TIMEOUT_MS));
            requests.remove(0).run();
            shadowOf(getMainLooper()).idle();
            assertTrue(dialogText().contains("Title: Song 1|Name: |URL: |Host: |Comment: |Description: First|"));
            // /gone.mp3 gets a 404, so the screen shows a toast instead of an info dialog.
            cell(1).performLongClick();
            requests.remove(0).run();
            shadowOf(getMainLooper()).idle();
            assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}

/*
 * Robolectric tests for the Audioplayer_1623931642_d64d966c1f screen, set up like the other
 * audioplayer test and reusing its text and dialogText helpers. Here track info comes from
 * ShadowMediaMetadataRetriever rather than an HTTP request, and playback is followed until a
 * scheduled player error. Info requests wait in requests until the test runs them, so each test
 * chooses whether a request finishes before or after the timeout.
 */
package com.brasafen.adaehisongs;

import static android.os.Looper.getMainLooper;
import static com.brasafen.adaehisongs.Audioplayer_1619732396_5bfa95212aTest.dialogText;
import static com.brasafen.adaehisongs.Audioplayer_1619732396_5bfa95212aTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1623931642_d64d966c1fTest {
    private final List<Runnable> requests = new ArrayList<>();
    private Audioplayer_1623931642_d64d966c1f screen;

    /** Starts the screen over a playlist file of these tracks (none: no file) and runs its manager. */
    private void launch(AudioItem... tracks) throws IOException {
        Audioplayer_1623931642_d64d966c1f_PlaylistManager.setCurrentPlaylist(null);
        if (tracks.length > 0) {
            Playlist playlist = new Playlist("test", "Test");
            playlist.tracks.addAll(Arrays.asList(tracks));
            new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(),
                    Audioplayer_1623931642_d64d966c1f.PLAYLIST_FILE);
        }
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        screen = Robolectric.buildActivity(Audioplayer_1623931642_d64d966c1f.class).setup().get();
        StartApp.runStartedServices();
    }

    private View cell(int i) {
        return ((ViewGroup) screen.findViewById(R.id.tracks)).getChildAt(i);
    }

    private static AudioItem track(int i) {
        return new AudioItem("Song " + i, "https://a.test/" + i + ".mp3", "", "");
    }

    @Test
    public void expandsOrLoadsThePlaylistIntoTheGrid() throws IOException {
        launch();
        assertEquals("Track 1|Track 2|Track 3|", text(screen.findViewById(R.id.tracks)));
        launch(track(1));
        assertEquals("Song 1|", text(screen.findViewById(R.id.tracks)));
    }

    @Test
    public void playsAPickedTrackUntilThePlayerFails() throws IOException {
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(5000, 100);
        // Schedules error what=1, extra=0 at 1000 ms into playback. After preparing at 100 ms,
        // idling another 1000 ms reaches it, and the status shows the error code.
        media.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track(1).source), media);
        launch(track(1));
        TextView status = screen.findViewById(R.id.status);
        cell(0).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Song 1: Playing", status.getText().toString());
        assertFalse(loading.isShowing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("The player failed (error 1).", status.getText().toString());
    }

    @Test
    public void showsTrackInfoFromTheMetadata() throws IOException {
        DataSource source = DataSource.toDataSource(track(1).source);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Blue");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        // The retriever throws for the third source, and the screen reports this as a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track(3).source),
                new IllegalArgumentException());
        launch(track(1), track(2), track(3));
        View infoAction = screen.findViewById(R.id.info);
        // The info action starts disabled; the check below shows that it is enabled once an info
        // dialog has been shown.
        assertFalse(infoAction.isEnabled());
        cell(0).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Running the request before the timeout gives the metadata dialog with artist, album and
        // genre filled in.
        requests.remove(0).run();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1623931642_d64d966c1f.INFO_TIMEOUT_MS));
        assertTrue(dialogText().contains("Title: Song 1|Artist: Ann|Album: Blue|Genre: Jazz|Comment: |Source: https://a.test/1.mp3|"));
        assertTrue(infoAction.isEnabled());
        // No answer in time: the fallback shows what the track holds.
        cell(1).performLongClick();
        // Track 2's request stays queued past the timeout, so the fallback shows the title and
        // source with empty metadata fields.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1623931642_d64d966c1f.INFO_TIMEOUT_MS));
        assertTrue(dialogText().contains("Title: Song 2|Artist: |Album: |Genre: |Comment: |Source: https://a.test/2.mp3|"));
        cell(2).performLongClick();
        // Index 1 because track 2's unrun request still sits at index 0. This runs track 3's
        // request, which fails.
        requests.remove(1).run();
        shadowOf(getMainLooper()).idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Parameterized over three playlist manager classes, each paired with the Playlist fields its
 * expansion copies from the base playlist. Each test starts intents as the app does and runs them
 * through StartApp, recording the local broadcasts received in order as an action suffix plus an
 * optional status. It also checks the manager's static current playlist (reached by reflection),
 * AudioService.playlist, the STATUS shared preference and the saved files.
 */
package com.brasafen.adaehisongs;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each playlist manager loads, expands, saves and cancels as the app starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every intent extra key the managers read and write.
     */
    private static final String X = "com.brasafen.adaehisongs.PlaylistManager.extra.";
    /**
     * playlist() sets each of these fields to its name plus "!". After expansion, a field keeps
     * that value only if the parameter lists it as copied; otherwise it is null.
     */
    private static final String[] META = {"description", "language", "category", "version",
            "title", "folder", "extras", "sourceUrl", "coverUrl", "artist", "type"};

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The second value lists, separated by spaces, the fields that manager's expansion carries
        // over.
        return Arrays.asList(
                new Object[]{Audioplayer_1619731143_0bcf007c3b_PlaylistManager.class, "description language category version"},
                new Object[]{Audioplayer_1619732396_5bfa95212a_PlaylistManager.class, "title description folder extras"},
                new Object[]{Audioplayer_1623931642_d64d966c1f_PlaylistManager.class, "sourceUrl coverUrl artist type"});
    }

    private final Class<?> cls;
    private final List<String> copied;
    private final String prefix;
    private final List<String> got = new ArrayList<>();
    private Application app;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            String s = i.getStringExtra(X + "STATUS");
            // Actions have the form prefix + "broadcast." (10 chars) + name. Cutting those off and
            // dropping "PLAYLIST_" gives, for example, "LOADED"; ":" plus the status is appended
            // when a STATUS extra is present, as in "NOT_LOADED:STALE".
            got.add(i.getAction().substring(prefix.length() + 10).replace("PLAYLIST_", "")
                    + (s == null ? "" : ":" + s));
        }
    };

    public PlaylistManagerTest(Class<?> cls, String copied) throws Exception {
        this.cls = cls;
        this.copied = Arrays.asList(copied.split(" "));
        // getActionPrefix is static, so it is invoked with a null receiver.
        prefix = (String) cls.getMethod("getActionPrefix").invoke(null);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Resets static state left by earlier tests in both the manager and AudioService.
        call("setCurrentPlaylist", (Playlist) null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(prefix + "broadcast.PLAYLIST_" + b);
        }
        filter.addAction(prefix + "broadcast.ERROR");
        // A filter must hold every category an intent carries, so broadcasts sent with the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Object call(String name, Object... args) throws Exception {
        // createLoadIntent takes (Context, String) and setCurrentPlaylist takes a Playlist. A call
        // with no arguments selects the no-argument getter.
        Class<?>[] types = name.equals("createLoadIntent")
                ? new Class<?>[]{Context.class, String.class} : new Class<?>[]{Playlist.class};
        return cls.getDeclaredMethod(name, args.length == 0 ? new Class<?>[0] : types).invoke(null, args);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    private static Playlist playlist() throws Exception {
        Playlist p = new Playlist("p1", "Songs");
        for (String f : META) {
            Playlist.class.getField(f).set(p, f + "!");
        }
        p.tracks.add(new AudioItem("One", "https://songs.example.com/one.mp3", "first", "audio/ogg"));
        return p;
    }

    private Intent in(String action, String file) {
        // An explicit intent to the manager class with action prefix + "action." + action. The
        // file name may be null or empty to test error paths.
        return new Intent(prefix + "action." + action, null, app, cls).putExtra(X + "FILENAME", file);
    }

    /** Starts the intents as the app does, runs them and returns the broadcasts they sent. */
    private List<String> run(Intent... intents) {
        // Cleared so the result holds only broadcasts caused by these intents. A copy is returned
        // because got is reused.
        got.clear();
        for (Intent i : intents) {
            app.startService(i);
        }
        StartApp.runStartedServices();
        return new ArrayList<>(got);
    }

    private String status() {
        // The preferences file is named after the prefix without its last character.
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    private void write(String file, long age) throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(app, file);
        // Sets the modification time to now minus age, so a negative age puts it in the future.
        // The assert makes the test fail if the time can't be set.
        assertTrue(app.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - age));
    }

    @Test
    public void loadsFreshWithoutAgeLimit() throws Exception {
        // Although the file is two days old, an intent from createLoadIntent loads it and reports
        // FRESH.
        write("list.json", 2 * 86400000L);
        assertEquals(List.of("LOADED"), run((Intent) call("createLoadIntent", app, "list.json")));
        assertEquals("FRESH", status());
        Playlist p = current();
        assertSame(p, AudioService.playlist);
        assertEquals("p1", p.id);
        assertEquals("artist!", p.artist);
        assertEquals("https://songs.example.com/one.mp3", p.tracks.get(0).source);
    }

    @Test
    public void expandsFromArraysAndSaves() throws Exception {
        Playlist base = playlist();
        call("setCurrentPlaylist", base);
        Intent expand = in("EXPAND", "big.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types);
        // Expanding from the four resource arrays and then saving gives EXPANDED followed by
        // SAVED. The id and name are kept from the base playlist, which ends with 3 tracks.
        assertEquals(List.of("EXPANDED", "SAVED"), run(expand));
        Playlist p = current();
        assertSame(p, AudioService.playlist);
        assertEquals("p1 Songs 3", p.id + " " + p.name + " " + p.tracks.size());
        AudioItem t = p.tracks.get(2);
        assertEquals("Track 3 https://songs.example.com/track-3.mp3 The third track audio/mpeg",
                t.title + " " + t.source + " " + t.description + " " + t.type);
        for (String f : META) {
            assertEquals(f, copied.contains(f) ? f + "!" : null, Playlist.class.getField(f).get(p));
        }
        // Loading big.json again shows that the expanded tracks were written to it.
        assertEquals(List.of("LOADED"), run((Intent) call("createLoadIntent", app, "big.json")));
        assertEquals("Track 3", current().tracks.get(2).title);
    }

    @Test
    public void savesCurrentPlaylist() throws Exception {
        call("setCurrentPlaylist", playlist());
        assertEquals(List.of("SAVED"), run(in("SAVE", "saved.json")));
        assertEquals("SAVED", status());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "saved.json");
        Playlist p = loader.read(app);
        // The folder value survives the save and read back, along with the id and the single
        // track.
        assertEquals("p1 folder! 1", p.id + " " + p.folder + " " + p.tracks.size());
    }

    @Test
    public void cancelEndsTheNextLoadAndExpand() throws Exception {
        write("list.json", 0);
        // A CANCEL started before a LOAD ends that load with CANCELLED_LOADING, and no playlist
        // becomes current.
        assertEquals(List.of("ERROR:CANCELLED_LOADING"),
                run(in("CANCEL", null), (Intent) call("createLoadIntent", app, "list.json")));
        assertNull(current());
        Playlist base = playlist();
        call("setCurrentPlaylist", base);
        // The same holds for EXPAND: it is cancelled, the status is stored, and the base playlist
        // stays current.
        assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), run(in("CANCEL", null), in("EXPAND", null)));
        assertEquals("CANCELLED_EXPANDING", status());
        assertSame(base, current());
    }

    @Test
    public void notLoadedWhenStaleMissingOrUnreadable() throws Exception {
        // Without the max age extra a file may be one day old; a time in the future is stale too.
        write("old.json", 2 * 86400000L);
        write("future.json", -3600000L);
        write("recent.json", 3600000L);
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        // Broadcasts arrive in the order the intents were started. Without a max age, a file two
        // days old or one with a future time is STALE, one an hour old loads, a missing file is
        // NOT_FOUND and unreadable text gives ERROR_LOADING.
        assertEquals(List.of("NOT_LOADED:STALE", "NOT_LOADED:STALE", "NOT_LOADED:NOT_FOUND",
                        "NOT_LOADED:ERROR_LOADING", "LOADED"),
                run(in("LOAD", "old.json"), in("LOAD", "future.json"), in("LOAD", "none.json"),
                        in("LOAD", "bad.json"), in("LOAD", "recent.json")));
    }

    @Test
    public void errorsWithoutFileNameOrPlaylist() throws Exception {
        // An empty file name fails the load. setUp left no current playlist, so EXPAND and SAVE
        // fail too.
        assertEquals(List.of("ERROR:ERROR_LOADING", "ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING"),
                run(in("LOAD", ""), in("EXPAND", null), in("SAVE", "x.json")));
        assertEquals("ERROR_SAVING", status());
        // With the save flag, a missing file name expands and then fails to save.
        call("setCurrentPlaylist", playlist());
        Intent expand = in("EXPAND", null).putExtra(X + "SAVE_AFTER_EXPANDING", true);
        for (String r : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // All four resource extras point to the same titles array, and expansion still
            // succeeds before the save fails.
            expand.putExtra(X + r + "_RES_ID", R.array.track_titles);
        }
        assertEquals(List.of("EXPANDED", "ERROR:ERROR_SAVING"), run(expand));
    }
}

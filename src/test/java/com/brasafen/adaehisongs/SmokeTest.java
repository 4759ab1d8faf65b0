package com.brasafen.adaehisongs;

import static org.junit.Assert.*;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void app() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AudioplayerApplication);
        assertEquals("Downloading", app.getString(R.string.status_downloading));
        Playlist p = new Playlist("a", "b");
        p.tracks.add(new AudioItem("t", "s", "d", "y"));
        new Playlist.PlaylistLoader(p).save(app, "x.json");
        Playlist.PlaylistLoader l = new Playlist.PlaylistLoader();
        l.open(app, "x.json");
        Playlist q = l.read(app);
        assertEquals("a", q.id);
        assertEquals("s", q.tracks.get(0).source);
        assertNull(q.language);
    }
}

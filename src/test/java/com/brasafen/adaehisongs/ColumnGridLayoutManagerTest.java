/*
 * Checks how ColumnGridLayoutManager changes a requested span count of 3 with the screen
 * configuration. In landscape it picks the count whose cell width is nearest a third of the screen
 * width; in portrait it keeps 3.
 */
package com.brasafen.adaehisongs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** The column count a 870 px wide grid of 3 requested columns gets on the current screen. */
    private static int columns() {
        // A fresh activity on each call, so qualifiers set between calls apply. The 870 px width
        // comes from the layout params, and idling lets layout run before the span count is read.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(grid, new ViewGroup.LayoutParams(870, 100));
        shadowOf(getMainLooper()).idle();
        return ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void landscapePicksTheCellWidthClosestToAShareOfTheScreen() {
        // 640 / 3 = 213: 870 / 4 = 217 is closer than 290 (3 columns) and 174 (5).
        assertEquals(4, columns());
        // In portrait the same 870 px grid keeps the 3 columns it asked for.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port");
        assertEquals(3, columns());
    }
}

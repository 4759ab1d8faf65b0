package com.brasafen.adaehisongs;

import android.content.Context;
import android.content.res.Configuration;

/** The screen's orientation and width, read from a context's resources. */
public final class ScreenUtils {
    static boolean isLandscape(Context context) {
        // Square or undefined orientations count as not landscape.
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The width of the screen in pixels. */
    static int getScreenWidth(Context context) {
        // This is in pixels, not density-independent units.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

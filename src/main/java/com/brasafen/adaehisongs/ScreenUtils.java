package com.brasafen.adaehisongs;

import android.content.Context;

/** SKELETON: to be written (issue 5). */
public final class ScreenUtils {
    static boolean isLandscape(Context context) {
        return false;
    }

    static int getScreenWidth(Context context) {
        return 0;
    }
}

package com.galvedex.peripherservice.utils;

import android.content.res.Resources;

/**
 * Screen size in pixels for the current orientation, from the system display metrics.
 */
public class ScreenUtils {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}

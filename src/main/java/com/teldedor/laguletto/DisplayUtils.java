package com.teldedor.laguletto;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * What the layout needs to know of the screen.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size buckets rise from small to xlarge, so extra-large screens also count as large.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in pixels when held upright: its shorter side.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side is the same in portrait and landscape: a 1080x1920 display gives 1080
        // either way.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}

package com.ralvevo.umer0127;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen size helpers for layouts that adapt to large screens.
 */
final class ScreenUtils
{
    static boolean isLargeScreen(Context context)
    {
        // The masked value is an ordered size class, so both LARGE and XLARGE screens pass.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in portrait, its shorter side, in pixels.
     */
    static int getScreenWidth(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side is taken whatever the rotation: 1920 x 1080 or 1080 x 1920 both give
        // 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}

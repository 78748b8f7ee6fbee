/*
 * Static helpers that read the given context's current resources, so results follow the
 * configuration at the time of the call.
 */
package com.beltenor;

import android.content.Context;

/**
 * Screen facts from a context's configuration and display metrics.
 */
public final class ScreenUtils
{
    private ScreenUtils()
    {
    }

    /**
     * A tablet's narrower side is at least 600dp.
     */
    public static boolean isTablet(Context context)
    {
        // smallestScreenWidthDp does not change with orientation, so the answer is the same in
        // portrait and landscape.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Context context)
    {
        // Unlike isTablet's measure, this changes when the screen rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

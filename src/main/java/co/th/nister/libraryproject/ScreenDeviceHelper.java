/*
 * Reads screen facts from a context's resources: the display width in pixels, and whether the
 * configured screen size class is large enough to count as a tablet.
 */
package co.th.nister.libraryproject;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenDeviceHelper {

    /** Screen width in pixels. */
    public static int width(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isTablet(Context context) {
        // Masks the size bits out of screenLayout, so large and xlarge count as a tablet and small
        // and normal do not.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}

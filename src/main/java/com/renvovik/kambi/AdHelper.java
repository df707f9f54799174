package com.renvovik.kambi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build does not include: no banner is loaded and the
 * ad area stays empty.
 */
public final class AdHelper {

    // Loads an ad banner into container; the stand-in leaves it empty
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    // Reloads the ads; there are none to reload
    public static void refresh() {
    }
}

package com.syratec;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ad service: it shows no ads and leaves the ad layout as it is. */
public final class AdHelper {
    /** Would load a banner into the layout; shows nothing. */
    public static void showAds(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the shown ads; there are none. */
    public static void refresh() {
    }
}

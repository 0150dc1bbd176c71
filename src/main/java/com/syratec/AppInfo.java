/*
 * Resolves the app's name in two steps: getAppNameId gives the label's resource id and getAppName
 * turns that id into the string.
 */
package com.syratec;

import android.content.Context;

/** The app's name, as the screens put it into their share text. */
final class AppInfo {
    /** The string id of the app's name (its label). */
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }
}

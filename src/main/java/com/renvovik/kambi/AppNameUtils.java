package com.renvovik.kambi;

import android.content.Context;

public final class AppNameUtils {

    // String resource of the application's title, or -1 when it has none
    public static int getAppTitleRes(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : -1;
    }

    // The title from titleResId, or the package label when the id is not valid
    public static String getAppName(Context context, int titleResId) {
        if (titleResId > 0) {
            return context.getString(titleResId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}

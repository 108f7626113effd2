package com.mivorio.dev137436.app253562;

import android.content.Context;

/**
 * The app's label, for share texts.
 */
public class AppLabel {

    /** The resource id of the app's label. */
    public static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int labelRes) {
        return context.getString(labelRes);
    }
}

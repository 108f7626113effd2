package com.mivorio.dev137436.app253562;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static network checks for callers that hold no Context; they ask the application's
 * ConnectivityManager.
 */
public class NetworkUtils {

    /** True when the device reports a connected network. */
    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /** True when cached files can be checked: external storage is mounted. */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

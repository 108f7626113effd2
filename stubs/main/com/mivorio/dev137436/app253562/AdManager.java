package com.mivorio.dev137436.app253562;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service: the screens' ad calls land here; it loads no ads, so the content-ad
 * slot stays empty.
 */
public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    public static void refresh() {
    }
}

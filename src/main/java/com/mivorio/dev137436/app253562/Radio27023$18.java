/*
 * Removes dialog 3 and shows a toast saying track info is unavailable; duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev137436.app253562;

import android.widget.Toast;

final class Radio27023$18 implements Runnable
{
    final Radio27023 outer;

    Radio27023$18(Radio27023 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}

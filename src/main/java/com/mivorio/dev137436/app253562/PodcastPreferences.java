package com.mivorio.dev137436.app253562;

import android.content.Context;

/**
 * Playback preferences; the screens play streams.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

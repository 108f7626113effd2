package com.mivorio.dev137436.app253562;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask; null when they could not be read.
 */
public interface DialogCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}

package com.mivorio.dev137436.app253562;

final class Radio27020$15 implements MetadataFetchTask.Callback {
    final Radio27020 radio;
    final AudioItem item;

    Radio27020$15(Radio27020 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String station, int errorCode) {
        // Only codes -3 and -1 record the station as lastBadHtml; any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = station;
        }
    }
}

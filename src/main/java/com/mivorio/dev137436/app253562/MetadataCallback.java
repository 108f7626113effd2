/*
 * Passes the outcome of a metadata fetch for one audio item to the radio activity: a result is
 * shown as track info, and a failure with status -3 or -1 keeps its message in lastBadHtml.
 */
package com.mivorio.dev137436.app253562;

final class MetadataCallback implements MetadataFetchTask.Callback {
    final Radio27021 radio;
    final AudioItem item;

    MetadataCallback(final Radio27021 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onLoaded(final ShoutcastInfo result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public void onError(final String message, final int status) {
        // Other failure statuses are ignored, so lastBadHtml still holds the message from the last
        // -3 or -1 failure.
        if (status == -3 || status == -1) {
            radio.lastBadHtml = message;
        }
    }
}

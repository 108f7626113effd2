/*
 * Copies title, artist, album and year from a retriever whose data source is already set. A
 * missing tag becomes "", so no field starts out null.
 */
package com.mivorio.dev137436.app253562;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file ("" when a tag is absent).
 */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * extractMetadata gives null for an absent key, which is mapped to "".
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}

package com.mivorio.dev137436.app253562;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.util.Locale;

/**
 * One track of a playlist: an asset file, a live stream or a remote file, with the tags shown for it.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track. The lower-case constant names are the words of the stations'
     * RadioNNNNN_track_types arrays ("asset", "stream", "file").
     */
    public enum TrackType {
        /** A file under the app's assets, named relative to the playlist folder. */
        ASSET,
        /** A live stream; a stream link to a .pls or .m3u playlist is expanded into its streams. */
        STREAM,
        /** A remote file, which can be downloaded into the cache. */
        FILE;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromWord(String word) {
            return valueOf(word.trim().toUpperCase(Locale.US));
        }

        String toWord() {
            return name().toLowerCase(Locale.US);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True for a track fetched over the network (a stream or a remote file), not an asset. */
    public boolean isDownloadable() {
        return !isAsset() && URLUtil.isNetworkUrl(uri);
    }

    /** True when the uri is a network link worth sharing with the track. */
    public boolean isRemote() {
        return URLUtil.isNetworkUrl(uri);
    }

    /** The same track: same kind and uri. */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(genre);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

package com.mivorio.dev137436.app253562;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A station's list of tracks with the current track, the playback order and the repeat mode.
 * Screens build it from their track arrays through {@link PlaylistExpander}; the playlist managers
 * expand its .pls / .m3u links into streams and keep it in a file through {@link PlaylistLoader}.
 */
public class Playlist {

    public enum PlaybackOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Why the list moves to the next track: the user asked for it, or the current track ended. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    public enum PlaylistType {
        AUTOMATIC
    }

    private static final Random random = new Random();

    public String id;
    public String title;
    /** Asset folder; an asset track's file is the folder joined to its uri with "/". */
    public String folder;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The audio service's state while it plays this list. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    // Descriptive fields that the playlist managers carry over when they expand a playlist.
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String genre;
    public String album;
    public String trackTypes;
    public String kind;
    public String origin;
    public String settings;
    public String position;
    public String copyright;

    private final List<AudioItem> items;
    private int currentIndex;
    // Shuffle order: a permutation of the indexes, and the place of the current track in it.
    private int[] shuffleOrder;
    private int shufflePosition;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Called by the screens before they hand a list to the audio service; there is nothing to prepare. */
    public static void prepare() {
    }

    /**
     * True when the station's tracks hold a stream link to a .pls or .m3u playlist, which the
     * playlist manager expands into its streams.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (isExpandableTrack(AudioItem.TrackType.fromWord(types[i]), files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isExpandableTrack(AudioItem.TrackType type, String file) {
        String path = file.toLowerCase(Locale.US);
        return type.isLiveStream() && (path.endsWith(".pls") || path.endsWith(".m3u"));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The current index, -1 when no track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its contents. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** This very playlist object. */
    public boolean matches(Playlist other) {
        return this == other;
    }

    /**
     * Moves to the next track in the playback order. At the end the list stops (OFF) or starts
     * over (ALL_TRACKS, and ONE_TRACK when the user asks); ONE_TRACK stays on the track when it
     * ended. Returns false when there is no next track, leaving the current index as it is.
     */
    public boolean next(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = playbackOrder == PlaybackOrder.SHUFFLE ? shuffledOrder()[0] : 0;
            return true;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL) {
            return true;
        }
        boolean wrap = repeatMode != RepeatMode.OFF;
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            int[] order = shuffledOrder();
            if (shufflePosition + 1 < size) {
                shufflePosition++;
            } else if (wrap) {
                // A new round in a new order, which does not start with the track just played.
                order = newShuffleOrder(-1);
                if (size > 1 && order[0] == currentIndex) {
                    order[0] = order[1];
                    order[1] = currentIndex;
                }
                shuffleOrder = order;
                shufflePosition = 0;
            } else {
                return false;
            }
            currentIndex = order[shufflePosition];
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else if (wrap) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves back to the previous track in the playback order, to the last one from the first unless
     * the repeat mode is OFF. Returns false when there is no previous track.
     */
    public boolean previous() {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = playbackOrder == PlaybackOrder.SHUFFLE ? shuffledOrder()[0] : 0;
            return true;
        }
        boolean wrap = repeatMode != RepeatMode.OFF;
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            int[] order = shuffledOrder();
            if (shufflePosition > 0) {
                shufflePosition--;
            } else if (wrap) {
                shufflePosition = size - 1;
            } else {
                return false;
            }
            currentIndex = order[shufflePosition];
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (wrap) {
            currentIndex = size - 1;
        } else {
            return false;
        }
        return true;
    }

    // The shuffle order in use, made anew (starting at the current track) when the current index
    // was moved by other means than shuffling.
    private int[] shuffledOrder() {
        if (shuffleOrder == null || shuffleOrder.length != items.size() || shuffleOrder[shufflePosition] != currentIndex) {
            shuffleOrder = newShuffleOrder(currentIndex);
            shufflePosition = 0;
        }
        return shuffleOrder;
    }

    private int[] newShuffleOrder(int first) {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != first) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, random);
        if (isValidIndex(first)) {
            indexes.add(0, first);
        }
        int[] order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
        return order;
    }

    /**
     * Builds a playlist from a station's four track arrays: in the screens' form from the array
     * resources as they are, in the managers' form expanding each stream link to a .pls or .m3u
     * playlist into the streams it lists.
     */
    public static class PlaylistExpander {

        private enum ExpanderState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        public String id;
        private String title;
        /** The asset folder of the playlist. */
        public String path;
        public PlaylistType type;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String genre;
        public String album;
        public String trackTypes;
        public String kind;
        public String origin;
        public String settings;
        public String position;
        public String copyright;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile ExpanderState state = ExpanderState.PENDING;
        private volatile HttpURLConnection connection;
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the four array resources as they are. */
        public PlaylistExpander addTracks(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesArrayId);
            String[] titles = res.getStringArray(titlesArrayId);
            String[] descriptions = res.getStringArray(descriptionsArrayId);
            String[] types = res.getStringArray(typesArrayId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromWord(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, fetching each .pls / .m3u stream link over HTTP and adding the streams it
         * lists under the link's title and description. A link that cannot be fetched fails the
         * expansion: build() then returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled() && !failed; i++) {
                AudioItem.TrackType trackType = AudioItem.TrackType.fromWord(types[i]);
                if (isExpandableTrack(trackType, files[i])) {
                    try {
                        for (String stream : fetchStreams(files[i])) {
                            items.add(new AudioItem(stream, titles[i], descriptions[i], AudioItem.TrackType.STREAM));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                }
            }
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.FINISHED;
            }
            return this;
        }

        private List<String> fetchStreams(String playlistUrl) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(playlistUrl).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            connection = conn;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                return parseStreams(reader, playlistUrl.toLowerCase(Locale.US).endsWith(".pls"));
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        /** The stream urls of a .pls (its FileN= entries) or an .m3u (its lines that are not comments). */
        static List<String> parseStreams(BufferedReader reader, boolean pls) throws IOException {
            List<String> streams = new ArrayList<String>();
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (pls) {
                    int equals = line.indexOf('=');
                    if (equals > 0 && line.substring(0, equals).toLowerCase(Locale.US).matches("file\\d+")) {
                        streams.add(line.substring(equals + 1).trim());
                    }
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    streams.add(line);
                }
            }
            return streams;
        }

        /** The playlist, or null when the expansion was cancelled or failed. */
        public Playlist build() {
            if (isCancelled() || failed) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items));
            playlist.folder = path;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.genre = genre;
            playlist.album = album;
            playlist.trackTypes = trackTypes;
            playlist.kind = kind;
            playlist.origin = origin;
            playlist.settings = settings;
            playlist.position = position;
            playlist.copyright = copyright;
            return playlist;
        }

        /** Stops the expansion; a fetch under way is cut off. */
        public void cancel() {
            state = ExpanderState.CANCELLED;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }
    }

    /**
     * Saves a playlist as JSON in a file of the app's private storage, with the time it was saved,
     * and loads it back.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to cancel a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> stateUpdater =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                setState(LoaderState.FINISHED);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /** Writes the playlist to the file, stamped with the time now. */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                timestamp = System.currentTimeMillis();
                byte[] data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                setState(LoaderState.FINISHED);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /** The loaded playlist. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        // A cancel set from another thread stays.
        private void setState(LoaderState newState) {
            LoaderState current;
            do {
                current = state;
                if (current == LoaderState.CANCELLED) {
                    return;
                }
            } while (!stateUpdater.compareAndSet(this, current, newState));
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("playbackOrder", playlist.playbackOrder.name());
            json.put("repeatMode", playlist.repeatMode.name());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type.toWord());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.fromWord(track.getString("type"))));
            }
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
            playlist.folder = json.optString("folder", null);
            playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            return playlist;
        }
    }
}

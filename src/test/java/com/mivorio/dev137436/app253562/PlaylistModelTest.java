package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {

    private final Context context = RuntimeEnvironment.getApplication();

    // Job 1: a fixed station's arrays become a playlist the way its screen builds it.
    @Test
    public void stationArraysBecomeAPlaylistWithEachTracksKind() throws Exception {
        assertFalse(Playlist.isExpandable(context, R.array.Radio27020_track_types, R.array.Radio27020_track_files));
        Playlist playlist = Host.stationPlaylist(context, "Radio27020");

        assertEquals(3, playlist.size());
        assertEquals(0, playlist.getCurrentIndex());
        AudioItem asset = playlist.getItem(0);
        assertTrue(asset.isAsset());
        assertFalse(asset.isDownloadable());
        // The screens open an asset track as folder + "/" + uri.
        context.getAssets().open(playlist.folder + "/" + asset.uri).close();
        AudioItem stream = playlist.getItem(1);
        assertTrue(stream.type.isLiveStream());
        assertEquals("http://localhost:18020/stream", stream.uri);
        AudioItem file = playlist.getItem(2);
        assertFalse(file.type.isLiveStream());
        assertTrue(file.isDownloadable());
        assertEquals("Archive track", file.title);
    }

    // Job 2: the managers' expansion turns a station's .pls link into the streams the server lists; a
    // link the server does not have fails the expansion (build() gives null: ERROR_EXPANDING).
    @Test
    public void expansionReplacesThePlaylistLinkWithItsStreams() throws Exception {
        Host.startServers();
        android.content.res.Resources res = context.getResources();
        String[] files = res.getStringArray(R.array.Radio27018_track_files);
        String[] titles = res.getStringArray(R.array.Radio27018_track_titles);
        String[] descriptions = res.getStringArray(R.array.Radio27018_track_descriptions);
        String[] types = res.getStringArray(R.array.Radio27018_track_types);
        assertTrue(Playlist.isExpandable(context, R.array.Radio27018_track_types, R.array.Radio27018_track_files));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio27018", "Radio 27018");
        Playlist playlist = expander.expand(files, titles, descriptions, types).build();
        assertFalse(expander.isRunning() || expander.isPending() || expander.isCancelled());
        assertEquals(files.length + 1, playlist.size());
        assertEquals(-1, playlist.indexOfUri("http://localhost:18018/playlist.pls"));
        AudioItem second = playlist.getItem(playlist.indexOfUri("http://localhost:18018/stream2"));
        assertTrue(second.type.isLiveStream());
        assertEquals("More streams", second.title);
        assertTrue(playlist.indexOfUri("http://localhost:18018/stream") >= 0);
        // The expanded list has no folder: its asset track is named by its full asset path.
        assertEquals(null, playlist.folder);
        context.getAssets().open(playlist.getItem(0).uri).close();

        files[files.length - 1] = "http://localhost:18018/nothing-here.m3u";
        assertEquals(null, new Playlist.PlaylistExpander("Radio27018", "Radio 27018")
                .expand(files, titles, descriptions, types).build());
    }

    // Job 3: a saved playlist loads back with the same tracks and its save time.
    @Test
    public void loaderSavesAndLoadsThePlaylist() throws Exception {
        Playlist playlist = Host.stationPlaylist(context, "Radio27026");
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        long before = System.currentTimeMillis();
        saver.save(context, "Radio27026_playlist.json");
        assertTrue(saver.timestamp >= before);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Radio27026_playlist.json");
        assertFalse(loader.hasFailed() || loader.isCancelled());
        assertEquals(saver.timestamp, loader.timestamp);
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.isSameAs(playlist));
        assertEquals(playlist.size(), loaded.size());
        for (int i = 0; i < playlist.size(); i++) {
            assertTrue(AudioItem.areSame(playlist.getItem(i), loaded.getItem(i)));
            assertEquals(playlist.getItem(i).title, loaded.getItem(i).title);
        }

        try {
            new Playlist.PlaylistLoader().load(context, "Radio27027_playlist.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
    }

    // Job 4: next/previous by order and repeat mode, at the ends of the list.
    @Test
    public void nextAndPreviousFollowOrderAndRepeatMode() {
        Playlist playlist = Host.stationPlaylist(context, "Radio27018");
        int last = playlist.size() - 1;

        // SEQUENTIAL, OFF: stops at both ends.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        for (int i = 1; i <= last; i++) {
            assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
            assertEquals(i, playlist.getCurrentIndex());
        }
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(last, playlist.getCurrentIndex());

        // ONE_TRACK: a finished track plays again; asked for, the list moves on and wraps.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(last, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // ALL_TRACKS: wraps at both ends.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(last, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        // SHUFFLE, OFF: every other track once, then the end; previous walks the same way back.
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(2);
        int[] visited = new int[playlist.size()];
        visited[0] = 2;
        Set<Integer> seen = new HashSet<Integer>(Arrays.asList(2));
        for (int i = 1; i <= last; i++) {
            assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
            visited[i] = playlist.getCurrentIndex();
            seen.add(visited[i]);
        }
        assertEquals(playlist.size(), seen.size());
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(visited[last], playlist.getCurrentIndex());
        for (int i = last - 1; i >= 0; i--) {
            assertTrue(playlist.previous());
            assertEquals(visited[i], playlist.getCurrentIndex());
        }
        assertFalse(playlist.previous());

        // SHUFFLE, ALL_TRACKS: past the end a new round starts, not with the track just played.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(visited[last], playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertNotEquals(visited[last], playlist.getCurrentIndex());
    }

    // Rule: .pls entries are its FileN= lines, .m3u entries its lines that are not comments.
    @Test
    public void plsAndM3uListTheirStreams() throws Exception {
        String pls = "[playlist]\nNumberOfEntries=2\nFile1=http://a/1\nTitle1=One\nLength1=-1\nFile2=http://a/2\nVersion=2\n";
        String m3u = "#EXTM3U\n#EXTINF:-1,One\nhttp://a/1\n\nhttp://a/2\n";
        assertEquals(Arrays.asList("http://a/1", "http://a/2"),
                Playlist.PlaylistExpander.parseStreams(new BufferedReader(new StringReader(pls)), true));
        assertEquals(Arrays.asList("http://a/1", "http://a/2"),
                Playlist.PlaylistExpander.parseStreams(new BufferedReader(new StringReader(m3u)), false));
    }

    // Rule: an item passed in an intent or saved state comes back with all its fields.
    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://localhost:18020/files/track.mp3", "T", "D", AudioItem.TrackType.FILE);
        item.artist = "Ar";
        item.album = "Al";
        item.year = "1999";
        item.genre = "G";
        android.os.Parcel parcel = android.os.Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameAs(item));
        assertEquals(Arrays.asList("T", "D", "Ar", "Al", "1999", "G"),
                Arrays.asList(copy.title, copy.description, copy.artist, copy.album, copy.year, copy.genre));
    }
}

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

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {

    private final Context context = RuntimeEnvironment.getApplication();

    // Rule: a playlist link the server does not have fails the expansion (build() gives null: ERROR_EXPANDING).
    @Test
    public void expansionOfALinkTheServerDoesNotHaveFails() throws Exception {
        Host.startServers();
        android.content.res.Resources res = context.getResources();
        String[] files = res.getStringArray(R.array.Radio27018_track_files);
        files[files.length - 1] = "http://localhost:18018/nothing-here.m3u";
        assertEquals(null, new Playlist.PlaylistExpander("Radio27018", "Radio 27018").expand(files,
                res.getStringArray(R.array.Radio27018_track_titles),
                res.getStringArray(R.array.Radio27018_track_descriptions),
                res.getStringArray(R.array.Radio27018_track_types)).build());
    }

    // Rule: next/previous by order and repeat mode, at the ends of the list.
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

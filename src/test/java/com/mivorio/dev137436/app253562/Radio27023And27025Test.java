package com.mivorio.dev137436.app253562;

import static com.mivorio.dev137436.app253562.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stub.StationServer;

/** The jobs of station screens Radio27023 (expandable: ExpandableStationsTest) and Radio27025, through the real screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio27023And27025Test {

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> screens() {
    return Arrays.asList(new Object[][] {
      // station, its manager, rows once open, asset info shows the file's tags
      {"Radio27023", Radio27023_PlaylistManager.class, 5, true},
      {"Radio27025", Radio27025_PlaylistManager.class, 3, false},
    });
  }

  private final ScreenDriver driver;
  private final Class<? extends android.app.Service> managerClass;
  private final int rows;
  private final boolean showsTags;
  private final int number;
  private MivorioActivity screen;
  private AudioService audio;

  public Radio27023And27025Test(String station, Class<? extends android.app.Service> managerClass, int rows,
      boolean showsTags) {
    this.driver = new ScreenDriver(station);
    this.managerClass = managerClass;
    this.rows = rows;
    this.showsTags = showsTags;
    this.number = driver.number;
  }

  @Before
  public void open() throws Exception {
    Host.startServers();
    Host.registerStation(RuntimeEnvironment.getApplication(), driver.station);
    Host.hostServices(AudioService.class, managerClass);
    audio = Host.service(AudioService.class);
    screen = driver.open(rows);
  }

  @After
  public void close() {
    StationServer.get(number).setStatusPageBroken(false);
    driver.close();
  }

  @Test
  public void opensFromItsLauncherEntryWithTitleAndTracks() {
    assertEquals("Radio " + number, screen.getSupportActionBar().getTitle().toString());
    assertEquals(Arrays.asList("Station jingle", "Radio " + number + " live", "Archive track"),
        driver.rowTitles().subList(0, 3));
  }

  @Test
  public void rowClickPlaysAndTheControlsDriveTheService() throws Exception {
    driver.row(1).performClick();
    Host.pumpUntil(() -> audio.isPlaying());
    assertEquals(1, audio.getPlaylist().getCurrentIndex());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

    assertFalse(timeBlinks());
    driver.click(R.id.pause);
    Host.pumpUntil(() -> audio.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    assertTrue(timeBlinks());
    driver.click(R.id.play);
    Host.pumpUntil(() -> audio.isPlaying());
    assertFalse(timeBlinks());

    driver.click(R.id.next);
    Host.pumpUntil(() -> audio.getPlaylist().getCurrentIndex() == 2 && audio.isPlaying());
    driver.click(R.id.prev);
    Host.pumpUntil(() -> audio.getPlaylist().getCurrentIndex() == 1 && audio.isPlaying());

    driver.click(R.id.stop);
    Host.pumpUntil(() -> audio.getState() == AudioService.PlaybackState.Stopped);
  }

  /** Whether the time display changes its visibility within a second. */
  private boolean timeBlinks() {
    View time = screen.findViewById(R.id.time_current);
    int before = time.getVisibility();
    for (int i = 0; i < 4; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
      if (time.getVisibility() != before) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void shuffleRepeatGoToCurrentAndMenuStop() throws Exception {
    Playlist list = audio.getPlaylist();
    driver.click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
    assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    driver.click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
    driver.click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.OFF, list.repeatMode);
    assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

    driver.click(R.id.indicator_shuffle);
    assertEquals(Playlist.PlaybackOrder.SHUFFLE, list.playbackOrder);
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    driver.menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, list.playbackOrder);
    driver.menu(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);

    driver.menu(R.id.goto_current_track);
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

    driver.row(0).performClick();
    Host.pumpUntil(() -> audio.isPlaying());
    driver.menu(R.id.stop);
    Host.pumpUntil(() -> audio.getState() == AudioService.PlaybackState.Stopped);
  }

  @Test
  public void liveStreamInfoShowsTheServersStatus() throws Exception {
    StationServer server = StationServer.get(number);
    HttpURLConnection listener =
        (HttpURLConnection) new URL("http://localhost:" + server.port() + "/stream").openConnection();
    try (InputStream in = listener.getInputStream()) {
      Host.pumpUntil(() -> server.listeners() == 1);
      driver.trackInfo(1);
      View info = driver.infoDialog();
      assertTrue(text(info, R.id.title_text).contains(server.songTitle()));
      String status = text(info, R.id.shoutcast_text);
      assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
      assertTrue(status, status.contains("Listeners: 1 ("));
      assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
    } finally {
      listener.disconnect();
    }
  }

  @Test
  public void liveStreamInfoWithoutAStatusPageShowsTheTrackOnly() throws Exception {
    StationServer.get(number).setStatusPageBroken(true);
    driver.trackInfo(1);
    View info = driver.infoDialog();
    assertEquals("Radio " + number + " live", text(info, R.id.title_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void assetInfoShowsTheFileTagsWhereTheScreenShowsThem() throws Exception {
    String asset = driver.station + "/radio_playlist_253562_137436_" + number + "/jingle.wav";
    Host.registerTags(screen, asset, "Jingle", "The Artist", "The Album", "2001");
    driver.trackInfo(0);
    View info = driver.infoDialog();
    if (showsTags) {
      assertEquals("The Artist", text(info, R.id.artist_text));
      assertEquals("2001", text(info, R.id.year_text));
    } else {
      assertEquals("Station jingle", text(info, R.id.title_text));
      assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }
    assertEquals("Radio " + number + " jingle", text(info, R.id.description_text));
  }
}

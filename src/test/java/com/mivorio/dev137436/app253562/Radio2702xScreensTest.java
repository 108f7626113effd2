package com.mivorio.dev137436.app253562;

import static com.mivorio.dev137436.app253562.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stub.StationServer;

/** The jobs of the station screens Radio27020, Radio27021 (expandable) and Radio27022, through the real screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio2702xScreensTest {

  @Parameters(name = "{0}")
  public static List<Object[]> screens() {
    return Arrays.asList(new Object[][] {{"Radio27020"}, {"Radio27021"}, {"Radio27022"}});
  }

  private final ScreenDriver driver;
  private AudioService audio;
  private MivorioActivity screen;

  public Radio2702xScreensTest(String station) {
    driver = new ScreenDriver(station);
  }

  @Before
  public void setUp() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Host.startServers();
    Host.registerStation(app, driver.station);
    Host.hostServices(AudioService.class, Radio27020_PlaylistManager.class, Radio27021_PlaylistManager.class,
        Radio27022_PlaylistManager.class);
    audio = Host.service(AudioService.class);
  }

  @After
  public void tearDown() {
    driver.close();
  }

  /** Opens the screen and waits until the player holds its list too and an expansion has ended. */
  private void open() throws Exception {
    screen = driver.open(tracks().size());
    Host.pumpUntil(() -> audio.getPlaylist() != null && audio.getPlaylist().size() == tracks().size()
        && (driver.number != 27021 || Host.stoppedItself(Radio27021_PlaylistManager.class)));
  }

  /** The titles the station's list holds once open (an expandable station: its expanded list). */
  private List<String> tracks() {
    String live = "Radio " + driver.number + " live";
    if (driver.number == 27021) {
      return Arrays.asList("Station jingle", live, "Archive track", "More streams", "More streams");
    }
    return Arrays.asList("Station jingle", live, "Archive track");
  }

  @Test
  public void opensFromItsLauncherEntryWithTheStationsTracks() throws Exception {
    open();

    assertEquals("Radio " + driver.number, screen.getSupportActionBar().getTitle().toString());
    assertEquals(tracks(), driver.rowTitles());
  }

  @Test
  public void playPauseStopPrevNextAndARowClickDriveThePlayer() throws Exception {
    open();

    driver.click(R.id.play);
    assertTrue(audio.isPlaying());
    assertEquals("Station jingle", audio.getCurrentItem().title);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals("Station jingle", text(screen.getWindow().getDecorView(), R.id.track_title));
    driver.click(R.id.pause);
    assertEquals(AudioService.PlaybackState.Paused, audio.getState());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    driver.click(R.id.next);
    assertEquals("Radio " + driver.number + " live", audio.getCurrentItem().title);
    driver.click(R.id.prev);
    assertEquals("Station jingle", audio.getCurrentItem().title);
    driver.click(R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

    driver.row(2).performClick();
    Host.pumpServices();
    assertTrue(audio.isPlaying());
    assertEquals("Archive track", audio.getCurrentItem().title);
  }

  @Test
  public void shuffleAndRepeatFromTheIndicatorsAndTheMenuGoToCurrentAndMenuStop() throws Exception {
    open();
    Playlist playlist = audio.getPlaylist();

    driver.click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    driver.click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    driver.click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    driver.click(R.id.indicator_shuffle);
    assertEquals(Playlist.PlaybackOrder.SHUFFLE, playlist.playbackOrder);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

    driver.menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, playlist.playbackOrder);
    driver.menu(R.id.repeat_mode_single);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
    driver.menu(R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    driver.click(R.id.play);
    driver.menu(R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
  }

  @Test
  public void trackInfoOfTheLiveStreamShowsTheServersListenersBitrateAndSong() throws Exception {
    open();
    StationServer server = StationServer.get(driver.number);
    InputStream listener = new URL("http://localhost:" + server.port() + "/stream").openStream();
    try {
      listener.read();
      driver.trackInfo(1);
      View shown = driver.infoDialog();

      assertTrue(text(shown, R.id.title_text).endsWith(server.songTitle()));
      String status = text(shown, R.id.shoutcast_text);
      assertTrue(status, status.contains("Listeners: " + server.listeners() + " (1 unique)"));
      assertTrue(status, status.contains("Bitrate: 128 kbit/s"));
    } finally {
      listener.close();
    }
  }

  @Test
  public void trackInfoOfAnAssetAndARemoteFileShowsTheirTitleAndDescription() throws Exception {
    open();

    driver.trackInfo(0);
    View shown = driver.infoDialog();
    assertEquals("Station jingle", text(shown, R.id.title_text));
    assertEquals("Radio " + driver.number + " jingle", text(shown, R.id.description_text));
    assertEquals(View.GONE, shown.findViewById(R.id.shoutcast_text).getVisibility());
    driver.closeInfoDialog();

    driver.trackInfo(2);
    shown = driver.infoDialog();
    assertEquals("Archive track", text(shown, R.id.title_text));
    assertEquals("Recorded show", text(shown, R.id.description_text));
  }
}

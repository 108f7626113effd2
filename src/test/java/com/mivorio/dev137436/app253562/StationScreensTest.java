package com.mivorio.dev137436.app253562;

import static com.mivorio.dev137436.app253562.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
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

/**
 * The jobs every station screen has, one test body each, through each of the ten real screens, AudioService
 * and the screen's playlist manager: open from the launcher entry; the player controls and a row click; the
 * launch extra AutoPlayTrack; the shuffle and repeat modes; track info of the live stream, an asset and a remote
 * file, and of a stream whose status page fails, each as the screen's own code has it (the lists below); the
 * track-info dialog across recreation. The expandable stations' job: ExpandableStationsTest; what one screen
 * alone has, and the player's error paths on one screen: Radio27022Test.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreensTest {

  @Parameters(name = "{0}")
  public static List<Object[]> screens() {
    return Arrays.asList(new Object[][] {
      {"Radio27018"}, {"Radio27020"}, {"Radio27021"}, {"Radio27022"}, {"Radio27023"},
      {"Radio27025"}, {"Radio27026"}, {"Radio27027"}, {"Radio27028"}, {"Radio97627"},
    });
  }

  /** The screens whose asset and file info shows the file's tags. */
  private static final List<Integer> SHOW_TAGS = Arrays.asList(27023, 27026, 27028);
  /** The screens that toast a failed status page instead of showing the stream's info. */
  private static final List<Integer> TOAST_A_FAILED_PAGE = Arrays.asList(27021);
  /** The screens that show "(no title)" for a file whose title tag is empty. */
  private static final List<Integer> SAY_NO_TITLE = Arrays.asList(27023);

  private final ScreenDriver driver;
  private final Context app = RuntimeEnvironment.getApplication();
  private List<String> titles;
  private String[] descriptions;
  private Class<? extends Service> managerClass;
  private AudioService audio;
  private MivorioActivity screen;

  public StationScreensTest(String station) {
    driver = new ScreenDriver(station);
  }

  @Before
  public void setUp() throws Exception {
    String[] files = strings("files");
    titles = new ArrayList<>(Arrays.asList(strings("titles")).subList(0, 3));
    descriptions = strings("descriptions");
    // an expandable station's link becomes its two streams
    if (files.length > 3) titles.addAll(Arrays.asList("More streams", "More streams"));
    Host.startServers();
    Host.registerStation(app, driver.station);
    managerClass = Class.forName(ScreenDriver.class.getPackage().getName() + "." + driver.station + "_PlaylistManager")
        .asSubclass(Service.class);
    Host.hostServices(AudioService.class, managerClass);
    audio = Host.service(AudioService.class);
    screen = driver.open(titles.size());
    // the player holds the list too, and an expansion has ended
    Host.pumpUntil(() -> audio.getPlaylist() != null && audio.getPlaylist().size() == titles.size() && managerDone());
  }

  @After
  public void tearDown() throws Exception {
    Host.pumpUntil(this::managerDone); // its late broadcasts would reach the next screen
    driver.close();
  }

  /** A fixed station's screen leaves its manager alone; an expandable one's has done what it was handed. */
  private boolean managerDone() {
    return titles.size() == 3 || Host.stoppedItself(managerClass);
  }

  private String[] strings(String kind) {
    int id = app.getResources().getIdentifier(driver.station + "_track_" + kind, "array", app.getPackageName());
    return app.getResources().getStringArray(id);
  }

  private String url(String path) {
    return "http://localhost:" + StationServer.get(driver.number).port() + path;
  }

  @Test
  public void opensFromItsLauncherEntryWithItsTitleAndTracks() {
    // ScreenDriver.open has started it from its launcher entry, labelled "Radio N"
    assertEquals("Radio " + driver.number, screen.getSupportActionBar().getTitle().toString());
    assertEquals(titles, driver.rowTitles());
    for (int i = 0; i < 3; i++) {
      assertEquals(descriptions[i], text(driver.row(i), R.id.row_description));
    }
    if (titles.size() == 5) {
      assertEquals(url("/stream2"), ((PlaylistAdapter) driver.list().getAdapter()).getItem(4).uri);
    }
  }

  @Test
  public void playPauseStopPrevNextAndARowClickDriveThePlayerAndShowItsState() throws Exception {
    driver.click(R.id.play);
    Host.pumpUntil(() -> audio.isPlaying());
    assertEquals(titles.get(0), audio.getCurrentItem().title);
    assertEquals(titles.get(0), driver.text(R.id.track_title));
    assertEquals("0:00", driver.text(R.id.time_current));
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertFalse(timeBlinks());

    driver.click(R.id.pause);
    Host.pumpUntil(() -> audio.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    assertTrue(timeBlinks());
    driver.click(R.id.play);
    Host.pumpUntil(() -> audio.isPlaying());

    driver.click(R.id.next);
    Host.pumpUntil(() -> audio.isPlaying() && url("/stream").equals(audio.getCurrentItem().uri));
    assertEquals(titles.get(1), driver.text(R.id.track_title));
    driver.click(R.id.prev);
    Host.pumpUntil(() -> audio.isPlaying() && titles.get(0).equals(audio.getCurrentItem().title));

    driver.click(R.id.stop);
    Host.pumpUntil(() -> audio.isStopped());
    assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals("0:00", driver.text(R.id.time_current));
    assertEquals("", driver.text(R.id.track_title));

    driver.row(2).performClick();
    Host.pumpUntil(() -> audio.isPlaying() && titles.get(2).equals(driver.text(R.id.track_title)));
    assertSame(audio.getPlaylist().getItem(2), audio.getCurrentItem());
  }

  @Test
  public void theLaunchExtraAutoPlayTrackPlaysThatTrack() throws Exception {
    driver.close();
    Bundle extras = new Bundle();
    extras.putInt("AutoPlayTrack", 2);
    driver.open(titles.size(), extras);

    Host.pumpUntil(() -> audio.isPlaying());
    assertEquals(titles.get(2), audio.getCurrentItem().title);

    // a recreated screen (e.g. turned) does not play it again
    driver.click(R.id.pause);
    Host.pumpUntil(() -> audio.isPaused());
    driver.controller.recreate();
    driver.screen = driver.controller.get();
    Host.pumpServices();
    assertTrue(audio.isPaused());
  }

  @Test
  public void theTrackInfoDialogSurvivesRecreation() throws Exception {
    driver.trackInfo(0);
    String title = text(driver.infoDialog(), R.id.title_text);

    driver.controller.recreate();
    driver.screen = driver.controller.get();
    Host.pumpServices();
    assertNotSame(screen, driver.screen);
    // A device's new activity restores the shown managed dialog (onCreateDialog, onPrepareDialog);
    // Robolectric's showDialog shadow keeps no managed dialogs across a recreate, so the host does that part.
    driver.screen.showDialog(2);
    assertEquals(title, text(driver.infoDialog(), R.id.title_text));
  }

  /** Whether the time display changes its visibility within a second. */
  private boolean timeBlinks() {
    View time = screen.findViewById(R.id.time_current);
    int before = time.getVisibility();
    for (int i = 0; i < 4; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
      if (time.getVisibility() != before) return true;
    }
    return false;
  }

  @Test
  public void shuffleAndRepeatFromTheIndicatorsAndTheMenuGoToCurrentTrackAndMenuStop() throws Exception {
    Playlist playlist = audio.getPlaylist();

    driver.click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    driver.click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    driver.click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    driver.click(R.id.indicator_shuffle);
    assertEquals(Playlist.PlaybackOrder.SHUFFLE, playlist.playbackOrder);
    assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaybackOrder());
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    driver.click(R.id.indicator_shuffle);
    assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaybackOrder());
    assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    driver.menu(R.id.shuffle_mode_on);
    assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaybackOrder());

    driver.menu(R.id.shuffle_mode_off); // some screens pass it on to super (not handled)
    assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, playlist.playbackOrder);
    assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaybackOrder());
    assertTrue(driver.menu(R.id.repeat_mode_single));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
    driver.menu(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    assertTrue(driver.menu(R.id.goto_current_track));
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());

    driver.click(R.id.play);
    Host.pumpUntil(() -> audio.isPlaying());
    assertTrue(driver.menu(R.id.stop));
    Host.pumpUntil(() -> audio.isStopped());
  }

  @Test
  public void theShuffleAndRepeatChoicesHoldWhenTheScreenOpensAgain() throws Exception {
    driver.click(R.id.indicator_repeat);
    driver.click(R.id.indicator_repeat); // all songs
    driver.click(R.id.indicator_shuffle);
    driver.close();
    Host.destroyService(AudioService.class); // the app ends, and starts again
    Host.service(AudioService.class);
    driver.open(titles.size());

    driver.click(R.id.indicator_repeat);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    driver.click(R.id.indicator_shuffle);
    assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void trackInfoOfTheLiveStreamShowsTheServersListenersBitrateAndSong() throws Exception {
    StationServer server = StationServer.get(driver.number);
    InputStream listener = new URL(url("/stream")).openStream();
    try {
      listener.read();
      Host.pumpUntil(() -> server.listeners() == 1);
      driver.trackInfo(1);
      View shown = driver.infoDialog();

      assertEquals(titles.get(1) + "\n\n" + server.songTitle(), text(shown, R.id.title_text));
      assertEquals(descriptions[1], text(shown, R.id.description_text));
      String status = text(shown, R.id.shoutcast_text);
      assertTrue(status, status.startsWith("Online\nListeners: 1 (1 unique)"));
      assertTrue(status, status.endsWith("Bitrate: 128 kbit/s"));
    } finally {
      listener.close();
    }
  }

  @Test
  public void trackInfoOfAnAssetAndARemoteFileShowsTheirTagsWhereTheScreenShowsThem() throws Exception {
    boolean tags = SHOW_TAGS.contains(driver.number);
    Playlist list = audio.getPlaylist();
    String asset = list.folder != null ? list.folder + "/" + list.getItem(0).uri : list.getItem(0).uri;
    Host.registerTags(app, asset, "Jingle", "The Band", "Jingles", "2001");
    Host.registerTags(app, url("/files/track.mp3"), "", "Archivist", "", "1999");

    driver.trackInfo(0);
    View shown = driver.infoDialog();
    assertEquals(tags ? "Jingle" : titles.get(0), text(shown, R.id.title_text));
    assertEquals(tags ? "The Band" : null, shownText(shown, R.id.artist_text));
    assertEquals(tags ? "Jingles" : null, shownText(shown, R.id.album_text));
    assertEquals(tags ? "2001" : null, shownText(shown, R.id.year_text));
    assertEquals(descriptions[0], shownText(shown, R.id.description_text));
    assertEquals(null, shownText(shown, R.id.shoutcast_text));
    driver.closeInfoDialog();

    driver.trackInfo(2);
    shown = driver.infoDialog();
    // an empty title tag leaves the track's own title, or says it has none
    assertEquals(SAY_NO_TITLE.contains(driver.number) ? "(no title)" : titles.get(2), text(shown, R.id.title_text));
    assertEquals(tags ? "Archivist" : null, shownText(shown, R.id.artist_text));
    assertEquals(null, shownText(shown, R.id.album_text));
    assertEquals(descriptions[2], shownText(shown, R.id.description_text));
  }

  /** A dialog section's text, null when the section is hidden. */
  private static String shownText(View dialog, int id) {
    return dialog.findViewById(id).getVisibility() == View.VISIBLE ? text(dialog, id) : null;
  }

  @Test
  public void aBrokenStatusPageShowsTheStreamWithoutStatusOrTheErrorAndIsNotAskedAgain()
      throws Exception {
    StationServer.get(driver.number).setStatusPageBroken(true);
    try {
      driver.trackInfo(1);
      if (TOAST_A_FAILED_PAGE.contains(driver.number)) {
        Host.pumpUntil(driver::progressGone);
        assertEquals("Error getting the track info: " + url("/stream"), ShadowToast.getTextOfLatestToast());
        assertEquals(null, driver.dialog(2));
      } else {
        View shown = driver.infoDialog();
        assertEquals(titles.get(1), text(shown, R.id.title_text));
        assertEquals(descriptions[1], text(shown, R.id.description_text));
        assertEquals(null, shownText(shown, R.id.shoutcast_text));
        driver.closeInfoDialog();
      }
    } finally {
      StationServer.get(driver.number).setStatusPageBroken(false);
    }

    driver.trackInfo(1);
    View shown = driver.infoDialog();
    assertEquals(null, shownText(shown, R.id.shoutcast_text));
    assertFalse(text(shown, R.id.title_text).endsWith(StationServer.get(driver.number).songTitle()));
  }
}

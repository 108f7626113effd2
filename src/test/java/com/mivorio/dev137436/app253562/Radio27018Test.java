package com.mivorio.dev137436.app253562;

import static com.mivorio.dev137436.app253562.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.StationServer;

/**
 * The jobs of the first station screen, through the real screen, AudioService and playlist manager
 * (its expandable list: ExpandableStationsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio27018Test {

  private static final String LIVE = "http://localhost:18018/stream";

  private final ScreenDriver driver = new ScreenDriver("Radio27018");
  private String[] titles;
  private String[] descriptions;
  private AudioService audio;

  @Before
  public void setUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    titles = app.getResources().getStringArray(R.array.Radio27018_track_titles);
    descriptions = app.getResources().getStringArray(R.array.Radio27018_track_descriptions);
    Host.startServers();
    Host.registerStation(app, "Radio27018");
    Host.hostServices(AudioService.class, Radio27018_PlaylistManager.class);
    audio = Host.service(AudioService.class);
  }

  @After
  public void tearDown() throws InterruptedException {
    StationServer.get(27018).setStatusPageBroken(false);
    // its late broadcasts would reach the next test's screen
    Host.pumpUntil(() -> Host.stoppedItself(Radio27018_PlaylistManager.class));
    driver.close();
  }

  /** Starts the screen and waits for its expanded list (5 rows). */
  private MivorioActivity open() throws Exception {
    return driver.open(5);
  }

  @Test
  public void opens_with_its_title_and_tracks() throws Exception {
    MivorioActivity screen = open();

    assertEquals("Radio 27018", screen.getSupportActionBar().getTitle().toString());
    for (int i = 0; i < titles.length - 1; i++) {
      assertEquals(titles[i], text(driver.row(i), R.id.row_title));
    }
  }

  @Test
  public void play_pause_and_stop_drive_the_service_and_show_its_state() throws Exception {
    MivorioActivity screen = open();

    driver.click(R.id.play);
    Host.pumpUntil(() -> audio.isPlaying());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(titles[0], driver.text(R.id.track_title));
    assertEquals("0:00", driver.text(R.id.time_current));

    driver.click(R.id.pause);
    Host.pumpUntil(() -> audio.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

    driver.click(R.id.stop);
    Host.pumpUntil(() -> audio.isStopped());
    assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
  }

  @Test
  public void a_row_click_plays_that_row_and_prev_next_move_through_the_list() throws Exception {
    open();

    driver.row(1).performClick();
    Host.pumpUntil(() -> audio.isPlaying() && LIVE.equals(audio.getCurrentItem().uri));

    driver.click(R.id.next);
    Host.pumpUntil(() -> audio.isPlaying() && titles[2].equals(audio.getCurrentItem().title));

    driver.click(R.id.prev);
    Host.pumpUntil(() -> audio.isPlaying() && LIVE.equals(audio.getCurrentItem().uri));
  }

  @Test
  public void shuffle_and_repeat_indicators_and_menu_items_set_the_modes() throws Exception {
    open();

    driver.click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaylist().playbackOrder);

    driver.click(R.id.indicator_repeat);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    driver.click(R.id.indicator_repeat);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    driver.click(R.id.indicator_repeat);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

    assertTrue(driver.menu(R.id.repeat_mode_single));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    driver.menu(R.id.shuffle_mode_off); // handled, then passed on to super (false)
    assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaylist().playbackOrder);
    assertTrue(driver.menu(R.id.goto_current_track));
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());

    driver.click(R.id.play);
    Host.pumpUntil(() -> audio.isPlaying());
    assertTrue(driver.menu(R.id.stop));
    Host.pumpUntil(() -> audio.isStopped());
  }

  @Test
  public void track_info_of_a_live_stream_shows_the_servers_status() throws Exception {
    open();

    driver.trackInfo(1);
    View shown = driver.infoDialog();

    String shoutcast = text(shown, R.id.shoutcast_text);
    assertTrue(shoutcast, shoutcast.startsWith("Online"));
    assertTrue(shoutcast, shoutcast.contains("Bitrate: 128 kbit/s"));
    assertTrue(text(shown, R.id.title_text).endsWith(StationServer.get(27018).songTitle()));
  }

  @Test
  public void track_info_of_an_asset_shows_its_title_and_description() throws Exception {
    open();

    driver.trackInfo(0);
    View shown = driver.infoDialog();

    assertEquals(titles[0], text(shown, R.id.title_text));
    assertEquals(descriptions[0], text(shown, R.id.description_text));
    assertEquals(View.GONE, shown.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void track_info_from_a_broken_status_page_shows_the_empty_info() throws Exception {
    StationServer.get(27018).setStatusPageBroken(true);
    open();

    driver.trackInfo(1);
    View shown = driver.infoDialog();

    assertEquals(titles[1], text(shown, R.id.title_text));
    assertEquals(View.GONE, shown.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void the_launch_extra_AutoPlayTrack_plays_that_track() throws Exception {
    Bundle extras = new Bundle();
    extras.putInt("AutoPlayTrack", 2);
    driver.open(5, extras);

    Host.pumpUntil(() -> audio.isPlaying());
    assertEquals(titles[2], audio.getCurrentItem().title);
  }

  @Test
  public void the_track_info_dialog_survives_recreation() throws Exception {
    MivorioActivity screen = open();
    driver.trackInfo(0);
    driver.infoDialog();

    driver.controller.recreate();
    driver.screen = driver.controller.get();
    Host.pumpServices();

    assertNotSame(screen, driver.screen);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(titles[0], text(dialog.getWindow().getDecorView(), R.id.title_text));
  }
}

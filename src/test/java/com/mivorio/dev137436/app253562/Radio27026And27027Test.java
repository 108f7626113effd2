package com.mivorio.dev137436.app253562;

import static com.mivorio.dev137436.app253562.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stub.StationServer;

/** The jobs of station screens 27026 (expandable) and 27027, through the real screen, AudioService and manager. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio27026And27027Test {

  @Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Arrays.asList(new Object[][] {
        // screen, rows (27026 expands its .m3u link into two streams), shows an asset's tags (and
        // remembers a stream whose status page failed)
        {Radio27026.class, 5, true},
        {Radio27027.class, 3, false},
    });
  }

  private final Class<? extends AppCompatActivity> screenClass;
  private final int rows;
  private final boolean showsTags;
  private final int station;
  private Application app;
  private String[] titles;
  private String[] descriptions;
  private AudioService audio;
  private ScreenDriver driver;

  public Radio27026And27027Test(Class<? extends AppCompatActivity> screenClass, int rows, boolean showsTags) {
    this.screenClass = screenClass;
    this.rows = rows;
    this.showsTags = showsTags;
    this.station = Integer.parseInt(screenClass.getSimpleName().substring("Radio".length()));
    this.driver = new ScreenDriver(screenClass.getSimpleName());
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    titles = strings("_track_titles");
    descriptions = strings("_track_descriptions");
    Host.startServers();
    Host.registerStation(app, screenClass.getSimpleName());
    Host.hostServices(AudioService.class, Radio27026_PlaylistManager.class, Radio27027_PlaylistManager.class);
    audio = Host.service(AudioService.class);
  }

  @After
  public void tearDown() {
    StationServer.get(station).setStatusPageBroken(false);
    driver.close();
  }

  private String[] strings(String array) {
    String name = screenClass.getSimpleName() + array;
    return app.getResources().getStringArray(app.getResources().getIdentifier(name, "array", app.getPackageName()));
  }

  private String url(String path) {
    return "http://localhost:" + StationServer.get(station).port() + path;
  }

  /** Starts the screen from its launcher entry and waits for its list. */
  private MivorioActivity open() throws Exception {
    return driver.open(rows);
  }

  @Test
  public void opens_from_its_launcher_entry_with_its_title_and_tracks() throws Exception {
    MivorioActivity screen = open();

    assertEquals("Radio " + station, screen.getSupportActionBar().getTitle().toString());
    for (int i = 0; i < 3; i++) {
      assertEquals(titles[i], text(driver.row(i), R.id.row_title));
      assertEquals(descriptions[i], text(driver.row(i), R.id.row_description));
    }
    if (rows == 5) {
      assertEquals(url("/stream2"), ((PlaylistAdapter) driver.list().getAdapter()).getItem(4).uri);
    }
  }

  @Test
  public void play_pause_and_stop_drive_the_service_and_show_its_state() throws Exception {
    MivorioActivity screen = open();

    driver.click(R.id.play);
    Host.pumpUntil(() -> audio.isPlaying());
    assertEquals(titles[0], driver.text(R.id.track_title));
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

    driver.click(R.id.pause);
    Host.pumpUntil(() -> audio.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

    driver.click(R.id.stop);
    Host.pumpUntil(() -> audio.isStopped());
    assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals("0:00", driver.text(R.id.time_current));
  }

  @Test
  public void a_row_click_plays_that_row_and_prev_next_move_through_the_list() throws Exception {
    MivorioActivity screen = open();

    driver.row(1).performClick();
    Host.pumpUntil(() -> audio.isPlaying() && url("/stream").equals(audio.getCurrentItem().uri));
    assertEquals(titles[1], driver.text(R.id.track_title));

    driver.click(R.id.next);
    Host.pumpUntil(() -> audio.isPlaying() && titles[2].equals(audio.getCurrentItem().title));

    driver.click(R.id.prev);
    Host.pumpUntil(() -> audio.isPlaying() && titles[1].equals(audio.getCurrentItem().title));
  }

  @Test
  public void shuffle_and_repeat_from_indicators_and_menu_go_to_current_track_and_menu_stop() throws Exception {
    MivorioActivity screen = open();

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
    assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);

    assertTrue(driver.menu(R.id.repeat_mode_single));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    driver.menu(R.id.shuffle_mode_off); // "not handled": super decides the result
    assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaylist().playbackOrder);
    assertTrue(driver.menu(R.id.goto_current_track));
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());

    driver.click(R.id.play);
    Host.pumpUntil(() -> audio.isPlaying());
    assertTrue(driver.menu(R.id.stop));
    Host.pumpUntil(() -> audio.isStopped());
  }

  @Test
  public void track_info_of_the_live_stream_shows_the_servers_listeners_bitrate_and_song() throws Exception {
    MivorioActivity screen = open();
    InputStream listener = new URL(url("/stream")).openStream();
    listener.read();
    try {
      View info = trackInfo(1);

      StationServer server = StationServer.get(station);
      assertEquals(titles[1] + "\n\n" + server.songTitle(), text(info, R.id.title_text));
      String shoutcast = text(info, R.id.shoutcast_text);
      assertTrue(shoutcast, shoutcast.startsWith("Online\nListeners: " + server.listeners() + " ("));
      assertTrue(shoutcast, shoutcast.endsWith("Bitrate: 128 kbit/s"));
      assertEquals(descriptions[1], text(info, R.id.description_text));
    } finally {
      listener.close();
    }
  }

  @Test
  public void track_info_of_an_asset_shows_its_tags_where_the_screen_shows_them() throws Exception {
    String asset = screenClass.getSimpleName() + "/radio_playlist_253562_137436_" + station + "/jingle.wav";
    Host.registerTags(app, asset, "Jingle", "The Band", "Station Album", "1999");
    open();

    View info = trackInfo(0);

    assertEquals(showsTags ? "Jingle" : titles[0], text(info, R.id.title_text));
    assertEquals(showsTags ? View.VISIBLE : View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    if (showsTags) {
      assertEquals("The Band", text(info, R.id.artist_text));
      assertEquals("Station Album", text(info, R.id.album_text));
      assertEquals("1999", text(info, R.id.year_text));
    }
    assertEquals(descriptions[0], text(info, R.id.description_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void track_info_of_the_remote_file_shows_its_tags_where_the_screen_shows_them() throws Exception {
    Host.registerTags(app, url("/files/track.mp3"), null, "Archive Artist", null, null);
    open();

    View info = trackInfo(2);

    assertEquals(titles[2], text(info, R.id.title_text));
    assertEquals(showsTags ? View.VISIBLE : View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    if (showsTags) {
      assertEquals("Archive Artist", text(info, R.id.artist_text));
    }
    assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
  }

  /** After a failed status page Radio27026 does not ask again for that stream; Radio27027 does. */
  @Test
  public void track_info_with_a_broken_status_page_shows_the_basic_info() throws Exception {
    StationServer.get(station).setStatusPageBroken(true);
    open();

    View info = trackInfo(1);

    assertEquals(titles[1], text(info, R.id.title_text));
    assertEquals(descriptions[1], text(info, R.id.description_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    driver.closeInfoDialog();
    StationServer.get(station).setStatusPageBroken(false);

    info = trackInfo(1);
    assertEquals(showsTags ? View.GONE : View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
  }

  /** The track-info dialog of a row, as the row's context menu opens it (one item: "Track info"). */
  private View trackInfo(int position) throws Exception {
    ContextMenuBuilder menu = new ContextMenuBuilder(driver.screen);
    driver.row(position).createContextMenu(menu);
    assertEquals(1, menu.size());
    driver.trackInfo(position);
    return driver.infoDialog();
  }
}

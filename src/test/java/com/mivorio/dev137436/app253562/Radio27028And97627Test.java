package com.mivorio.dev137436.app253562;

import static com.mivorio.dev137436.app253562.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

/** Jobs 1-4 of issue 8 on the two screens, through the real screen, services and stand-in server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio27028And97627Test {

  @Parameters(name = "{0}")
  public static List<Object[]> screens() {
    return Arrays.asList(new Object[][] {
      // station, rows it shows (Radio27028 expands its .pls link into two streams), shows file tags
      {"Radio27028", new String[] {"Station jingle", "Radio 27028 live", "Archive track", "More streams", "More streams"}, true},
      {"Radio97627", new String[] {"Station jingle", "Radio 97627 live", "Archive track"}, false},
    });
  }

  private final String[] rows;
  private final boolean showsTags;
  private final Context context = RuntimeEnvironment.getApplication();
  private final ScreenDriver driver;
  private MivorioActivity screen;

  public Radio27028And97627Test(String station, String[] rows, boolean showsTags) {
    this.rows = rows;
    this.showsTags = showsTags;
    this.driver = new ScreenDriver(station);
  }

  @Before
  public void setUp() throws Exception {
    Host.startServers();
    Host.hostServices(AudioService.class, Radio27028_PlaylistManager.class, Radio97627_PlaylistManager.class);
    Host.service(AudioService.class);
    Host.registerStation(context, driver.station);
  }

  @After
  public void tearDown() {
    StationServer.get(number()).setStatusPageBroken(false);
    driver.close();
  }

  @Test
  public void opensFromItsLauncherEntryWithTitleAndTracks() throws Exception {
    open();

    assertEquals(context.getString(title()), screen.getSupportActionBar().getTitle());
    PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < adapter.getItemCount(); i++) shown.add(adapter.getItem(i).title);
    assertEquals(Arrays.asList(rows), shown);
    assertEquals(rows[0], text(driver.row(0), R.id.row_title));
  }

  @Test
  public void playPauseStopPrevNextAndARowClickPlayThatTrack() throws Exception {
    open();

    driver.click(R.id.play);
    Host.pumpUntil(() -> audio().isPlaying());
    assertEquals(rows[0], driver.text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

    driver.click(R.id.next);
    Host.pumpUntil(() -> audio().isPlaying() && rows[1].equals(driver.text(R.id.track_title)));
    driver.click(R.id.prev);
    Host.pumpUntil(() -> audio().isPlaying() && rows[0].equals(driver.text(R.id.track_title)));

    driver.row(2).performClick();
    Host.pumpUntil(() -> audio().isPlaying() && rows[2].equals(driver.text(R.id.track_title)));
    assertSame(audio().getCurrentItem(), audio().getPlaylist().getItem(2));

    driver.click(R.id.pause);
    Host.pumpUntil(() -> audio().isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

    driver.click(R.id.stop);
    Host.pumpUntil(() -> audio().getState() == AudioService.PlaybackState.Stopped);
    assertEquals("", driver.text(R.id.track_title));
  }

  @Test
  public void shuffleAndRepeatFromIndicatorsAndMenuGoToCurrentTrackAndMenuStop() throws Exception {
    open();
    Playlist list = audio().getPlaylist();

    driver.click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
    assertEquals(context.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    driver.click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
    driver.click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.OFF, list.repeatMode);
    assertEquals(context.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    driver.click(R.id.indicator_shuffle);
    assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio().getPlaybackOrder());
    assertEquals(context.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

    driver.menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio().getPlaybackOrder());
    driver.menu(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
    driver.menu(R.id.goto_current_track);
    assertEquals(context.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

    driver.click(R.id.play);
    Host.pumpUntil(() -> audio().isPlaying());
    driver.menu(R.id.stop);
    Host.pumpUntil(() -> audio().getState() == AudioService.PlaybackState.Stopped);
  }

  @Test
  public void trackInfoOfALiveStreamShowsTheServersListenersBitrateAndSong() throws Exception {
    StationServer server = StationServer.get(number());
    HttpURLConnection listener = (HttpURLConnection) new URL(streamUrl()).openConnection();
    try (InputStream in = listener.getInputStream()) {
      in.read();
      open();

      View dialog = trackInfo(1);

      assertEquals(rows[1] + "\n\n" + server.songTitle(), text(dialog, R.id.title_text));
      String info = text(dialog, R.id.shoutcast_text);
      assertTrue(info, info.startsWith(context.getString(R.string.metadata_status_online)));
      assertTrue(info, info.contains(context.getString(R.string.metadata_current_listeners, server.listeners(), 1)));
      assertTrue(info, info.endsWith(context.getString(R.string.metadata_bitrate, 128)));
    } finally {
      listener.disconnect();
    }
  }

  @Test
  public void trackInfoOfAnAssetAndARemoteFileShowsTheirTagsWhereTheScreenShowsThem() throws Exception {
    open();
    Playlist list = audio().getPlaylist();
    String asset = list.folder != null ? list.folder + "/" + list.getItem(0).uri : list.getItem(0).uri;
    Host.registerTags(context, asset, "Jingle", "The Band", "Jingles", "2001");
    Host.registerTags(context, list.getItem(2).uri, "", "Archivist", "", "1999");

    View dialog = trackInfo(0);
    assertEquals(showsTags ? "Jingle" : rows[0], text(dialog, R.id.title_text));
    assertEquals(showsTags ? "The Band" : null, shown(dialog, R.id.artist_text));
    assertEquals(showsTags ? "Jingles" : null, shown(dialog, R.id.album_text));
    assertEquals(showsTags ? "2001" : null, shown(dialog, R.id.year_text));
    assertEquals(list.getItem(0).description, shown(dialog, R.id.description_text));
    driver.closeInfoDialog();

    dialog = trackInfo(2);
    // an empty title tag leaves the track's own title
    assertEquals(rows[2], text(dialog, R.id.title_text));
    assertEquals(showsTags ? "Archivist" : null, shown(dialog, R.id.artist_text));
    assertEquals(null, shown(dialog, R.id.album_text));
  }

  @Test
  public void aBrokenStatusPageShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
    StationServer server = StationServer.get(number());
    open();
    server.setStatusPageBroken(true);
    View dialog = trackInfo(1);
    assertEquals(rows[1], text(dialog, R.id.title_text));
    assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    driver.closeInfoDialog();
    server.setStatusPageBroken(false);

    // the stream's URL is remembered as bad: the working page is not asked for this time
    dialog = trackInfo(1);
    assertEquals(rows[1], text(dialog, R.id.title_text));
    assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
  }

  // Starts the screen through its launcher entry and waits for its tracks and the player's list.
  private void open() throws Exception {
    screen = driver.open(rows.length);
    Host.pumpUntil(() -> audio().getPlaylist() != null);
  }

  private AudioService audio() {
    return Host.service(AudioService.class);
  }

  // Picks "Track info" in the row's context menu and waits for the track-info dialog.
  private View trackInfo(int position) throws Exception {
    driver.trackInfo(position);
    return driver.infoDialog();
  }

  // The text of a dialog section, null when the section is hidden.
  private static String shown(View dialog, int id) {
    return dialog.findViewById(id).getVisibility() == View.VISIBLE ? text(dialog, id) : null;
  }

  private int number() {
    return driver.number;
  }

  private String streamUrl() {
    return "http://localhost:" + StationServer.get(number()).port() + "/stream";
  }

  private int title() {
    return context.getResources().getIdentifier(driver.station + "_activity_title", "string", context.getPackageName());
  }
}

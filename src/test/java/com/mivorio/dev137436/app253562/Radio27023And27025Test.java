package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.StationServer;

/** The jobs of station screens Radio27023 (expandable) and Radio27025, through the real screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio27023And27025Test {

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> screens() {
    return Arrays.asList(new Object[][] {
      // station, screen, its manager, rows once open, asset info shows the file's tags
      {"Radio27023", Radio27023.class, Radio27023_PlaylistManager.class, 5, true},
      {"Radio27025", Radio27025.class, Radio27025_PlaylistManager.class, 3, false},
    });
  }

  private final String station;
  private final Class<? extends MivorioActivity> screenClass;
  private final Class<? extends android.app.Service> managerClass;
  private final int rows;
  private final boolean showsTags;
  private final int number;

  private ActivityController<? extends MivorioActivity> controller;
  private MivorioActivity screen;
  private AudioService audio;

  public Radio27023And27025Test(String station, Class<? extends MivorioActivity> screenClass,
      Class<? extends android.app.Service> managerClass, int rows, boolean showsTags) {
    this.station = station;
    this.screenClass = screenClass;
    this.managerClass = managerClass;
    this.rows = rows;
    this.showsTags = showsTags;
    this.number = Integer.parseInt(station.substring("Radio".length()));
  }

  @Before
  public void open() throws Exception {
    Host.startServers();
    Context context = org.robolectric.RuntimeEnvironment.getApplication();
    Host.registerStation(context, station);
    Host.hostServices(AudioService.class, managerClass);
    audio = Host.service(AudioService.class);
    controller = Robolectric.buildActivity(screenClass, launcher().setClass(context, screenClass)).setup();
    screen = controller.get();
    Host.pumpUntil(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == rows);
  }

  @After
  public void close() {
    StationServer.get(number).setStatusPageBroken(false);
    // its receivers go: LocalBroadcastManager outlives the test
    controller.pause().stop().destroy();
  }

  @Test
  public void opensFromItsLauncherEntryWithTitleAndTracks() {
    PackageManager pm = screen.getPackageManager();
    ResolveInfo entry = null;
    for (ResolveInfo info : pm.queryIntentActivities(launcher().setPackage(screen.getPackageName()), 0)) {
      if (info.activityInfo.name.equals(screenClass.getName())) entry = info;
    }
    assertEquals("Radio " + number, entry.loadLabel(pm).toString());
    assertEquals("Radio " + number, screen.getSupportActionBar().getTitle().toString());
    assertEquals(rows, recycler().getAdapter().getItemCount());
    assertEquals("Station jingle", rowTitle(0));
    assertEquals("Radio " + number + " live", rowTitle(1));
    assertEquals("Archive track", rowTitle(2));
  }

  @Test
  public void rowClickPlaysAndTheControlsDriveTheService() throws Exception {
    row(1).performClick();
    Host.pumpUntil(() -> audio.isPlaying());
    assertEquals(1, audio.getPlaylist().getCurrentIndex());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

    assertFalse(timeBlinks());
    click(R.id.pause);
    Host.pumpUntil(() -> audio.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    assertTrue(timeBlinks());
    click(R.id.play);
    Host.pumpUntil(() -> audio.isPlaying());
    assertFalse(timeBlinks());

    click(R.id.next);
    Host.pumpUntil(() -> audio.getPlaylist().getCurrentIndex() == 2 && audio.isPlaying());
    click(R.id.prev);
    Host.pumpUntil(() -> audio.getPlaylist().getCurrentIndex() == 1 && audio.isPlaying());

    click(R.id.stop);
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
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
    assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.OFF, list.repeatMode);
    assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

    click(R.id.indicator_shuffle);
    assertEquals(Playlist.PlaybackOrder.SHUFFLE, list.playbackOrder);
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
    assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, list.playbackOrder);
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);

    shadowOf(screen).clickMenuItem(R.id.goto_current_track);
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

    row(0).performClick();
    Host.pumpUntil(() -> audio.isPlaying());
    shadowOf(screen).clickMenuItem(R.id.stop);
    Host.pumpUntil(() -> audio.getState() == AudioService.PlaybackState.Stopped);
  }

  @Test
  public void liveStreamInfoShowsTheServersStatus() throws Exception {
    StationServer server = StationServer.get(number);
    HttpURLConnection listener =
        (HttpURLConnection) new URL("http://localhost:" + server.port() + "/stream").openConnection();
    try (InputStream in = listener.getInputStream()) {
      Host.pumpUntil(() -> server.listeners() == 1);
      Dialog info = trackInfo(1);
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
    Dialog info = trackInfo(1);
    assertEquals("Radio " + number + " live", text(info, R.id.title_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void assetInfoShowsTheFileTagsWhereTheScreenShowsThem() throws Exception {
    String asset = station + "/radio_playlist_253562_137436_" + number + "/jingle.wav";
    Host.registerTags(screen, asset, "Jingle", "The Artist", "The Album", "2001");
    Dialog info = trackInfo(0);
    if (showsTags) {
      assertEquals("The Artist", text(info, R.id.artist_text));
      assertEquals("2001", text(info, R.id.year_text));
    } else {
      assertEquals("Station jingle", text(info, R.id.title_text));
      assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }
    assertEquals(station.replace("Radio", "Radio ") + " jingle", text(info, R.id.description_text));
  }

  private static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
  }

  private Dialog trackInfo(int position) throws Exception {
    ContextMenu menu = new ContextMenuBuilder(screen);
    row(position).createContextMenu(menu);
    assertTrue(screen.onContextItemSelected(menu.getItem(0)));
    Host.pumpUntil(() -> ShadowDialog.getLatestDialog() != null
        && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    return ShadowDialog.getLatestDialog();
  }

  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    Host.pumpServices();
  }

  private RecyclerView recycler() {
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  private View row(int position) {
    RecyclerView list = recycler();
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 1600);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private String rowTitle(int position) {
    return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
  }
}

package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.StationServer;

/** The jobs of the first station screen, through the real screen, AudioService and playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Radio27018Test {

  private static final String LIVE = "http://localhost:18018/stream";
  private static final String PREFIX = "com.mivorio.dev137436.app253562.Radio27018.PlaylistManager.";

  private Application app;
  private String[] titles;
  private String[] descriptions;
  private AudioService audio;
  private ActivityController<Radio27018> controller;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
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
    managerDone(); // its late broadcasts would reach the next test's screen
  }

  /** Waits until the playlist manager has done all it was handed and its broadcasts are in. */
  private static void managerDone() throws InterruptedException {
    Host.pumpUntil(() -> Host.stoppedItself(Radio27018_PlaylistManager.class)
        && shadowOf(Looper.getMainLooper()).isIdle());
  }

  /** Starts the screen and waits for its expanded list (5 rows). */
  private Radio27018 open(Intent intent) throws InterruptedException {
    controller = Robolectric.buildActivity(Radio27018.class, intent).setup();
    Radio27018 screen = controller.get();
    Host.pumpUntil(() -> rows(screen) == 5);
    managerDone();
    return screen;
  }

  private static int rows(Radio27018 screen) {
    RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    return adapter != null ? adapter.getItemCount() : 0;
  }

  private Radio27018 open() throws InterruptedException {
    return open(new Intent(app, Radio27018.class));
  }

  private static View row(Radio27018 screen, int position) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 2000);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  private void click(Radio27018 screen, int id) throws InterruptedException {
    screen.findViewById(id).performClick();
    Host.pumpServices();
  }

  /** The row's context menu, as the adapter builds it, then the "track info" entry chosen. */
  private Dialog trackInfo(Radio27018 screen, int position) throws InterruptedException {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(screen, position).createContextMenu(menu);
    MenuItem info = menu.getItem(0);
    assertEquals(6, info.getGroupId());
    screen.onContextItemSelected(info);
    Host.pumpUntil(() -> screen.showingTrackInfo);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return dialog;
  }

  @Test
  public void opens_with_its_title_and_tracks() throws Exception {
    Radio27018 screen = open();

    assertEquals("Radio 27018", screen.getSupportActionBar().getTitle().toString());
    for (int i = 0; i < titles.length - 1; i++) {
      assertEquals(titles[i], text(row(screen, i), R.id.row_title));
    }
  }

  @Test
  public void play_pause_and_stop_drive_the_service_and_show_its_state() throws Exception {
    Radio27018 screen = open();

    click(screen, R.id.play);
    Host.pumpUntil(() -> audio.isPlaying());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(titles[0], text(screen.getWindow().getDecorView(), R.id.track_title));
    assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));

    click(screen, R.id.pause);
    Host.pumpUntil(() -> audio.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

    click(screen, R.id.stop);
    Host.pumpUntil(() -> audio.isStopped());
    assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
  }

  @Test
  public void a_row_click_plays_that_row_and_prev_next_move_through_the_list() throws Exception {
    Radio27018 screen = open();

    row(screen, 1).performClick();
    Host.pumpUntil(() -> audio.isPlaying() && LIVE.equals(audio.getCurrentItem().uri));

    click(screen, R.id.next);
    Host.pumpUntil(() -> audio.isPlaying() && titles[2].equals(audio.getCurrentItem().title));

    click(screen, R.id.prev);
    Host.pumpUntil(() -> audio.isPlaying() && LIVE.equals(audio.getCurrentItem().uri));
  }

  @Test
  public void shuffle_and_repeat_indicators_and_menu_items_set_the_modes() throws Exception {
    Radio27018 screen = open();

    click(screen, R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaylist().playbackOrder);

    click(screen, R.id.indicator_repeat);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    click(screen, R.id.indicator_repeat);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    click(screen, R.id.indicator_repeat);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off); // handled, then passed on to super (false)
    assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaylist().playbackOrder);
    assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());

    click(screen, R.id.play);
    Host.pumpUntil(() -> audio.isPlaying());
    assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
    Host.pumpUntil(() -> audio.isStopped());
  }

  @Test
  public void track_info_of_a_live_stream_shows_the_servers_status() throws Exception {
    Radio27018 screen = open();

    Dialog dialog = trackInfo(screen, 1);

    String shoutcast = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
    assertTrue(shoutcast, shoutcast.startsWith("Online"));
    assertTrue(shoutcast, shoutcast.contains("Bitrate: 128 kbit/s"));
    assertTrue(text(dialog.getWindow().getDecorView(), R.id.title_text)
        .endsWith(StationServer.get(27018).songTitle()));
  }

  @Test
  public void track_info_of_an_asset_shows_its_title_and_description() throws Exception {
    Radio27018 screen = open();

    Dialog dialog = trackInfo(screen, 0);

    View view = dialog.getWindow().getDecorView();
    assertEquals(titles[0], text(view, R.id.title_text));
    assertEquals(descriptions[0], text(view, R.id.description_text));
    assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void track_info_from_a_broken_status_page_shows_the_empty_info() throws Exception {
    StationServer.get(27018).setStatusPageBroken(true);
    Radio27018 screen = open();

    Dialog dialog = trackInfo(screen, 1);

    View view = dialog.getWindow().getDecorView();
    assertEquals(titles[1], text(view, R.id.title_text));
    assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void refresh_expands_the_list_and_a_restart_loads_the_saved_list() throws Exception {
    Radio27018 screen = open();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    Host.handedOn().clear();

    assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
    MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    assertTrue(refresh.isActionViewExpanded());
    // the rows come from the screen's list task after the spinner stops
    Host.pumpUntil(() -> !refresh.isActionViewExpanded() && rows(screen) == 5);
    assertEquals(PREFIX + "action.EXPAND", Host.handedOn().get(0).getAction());
    assertEquals("http://localhost:18018/stream2",
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(4).uri);

    controller.pause().stop();
    Host.pumpUntil(() -> Host.stoppedItself(Radio27018_PlaylistManager.class));
    Host.handedOn().clear();
    controller.restart().resume();
    Host.pumpUntil(() -> Host.handedOn().size() >= 2 && Host.stoppedItself(Radio27018_PlaylistManager.class)
        && rows(screen) == 5);
    Intent load = Host.handedOn().get(0);
    assertEquals(PREFIX + "action.LOAD", load.getAction());
    assertEquals(86_400_000L, load.getLongExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
    for (Intent intent : Host.handedOn()) {
      assertFalse(intent.getAction().endsWith("EXPAND"));
    }
  }

  @Test
  public void the_launch_extra_AutoPlayTrack_plays_that_track() throws Exception {
    open(new Intent(app, Radio27018.class).putExtra("AutoPlayTrack", 2));

    Host.pumpUntil(() -> audio.isPlaying());
    assertEquals(titles[2], audio.getCurrentItem().title);
  }

  @Test
  public void the_track_info_dialog_survives_recreation() throws Exception {
    Radio27018 screen = open();
    trackInfo(screen, 0);

    controller.recreate();
    Host.pumpServices();

    assertTrue(controller.get() != screen);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertNotNull(dialog);
    assertTrue(dialog.isShowing());
    assertEquals(titles[0], text(dialog.getWindow().getDecorView(), R.id.title_text));
  }
}

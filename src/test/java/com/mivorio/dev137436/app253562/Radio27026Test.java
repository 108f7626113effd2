package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stub.StationServer;

/** Station 27026's expandable list: refresh and restart; its memory of a broken status page. */
@RunWith(RobolectricTestRunner.class)
public class Radio27026Test {

  private static final String BROADCAST = "com.mivorio.dev137436.app253562.Radio27026.PlaylistManager.broadcast.";

  private final List<String> managerBroadcasts = new ArrayList<>();
  private ActivityController<Radio27026> controller;
  private Radio27026 screen;

  @Before
  public void setUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Host.startServers();
    Host.registerStation(app, "Radio27026");
    Host.hostServices(AudioService.class, Radio27026_PlaylistManager.class);
    Host.service(AudioService.class);
    IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_LOADED");
    filter.addAction(BROADCAST + "PLAYLIST_NOT_LOADED");
    filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        managerBroadcasts.add(intent.getAction().substring(BROADCAST.length()));
      }
    }, filter);
    controller = Robolectric.buildActivity(Radio27026.class).setup();
    screen = controller.get();
    Host.pumpUntil(() -> rows() == 5);
  }

  @After
  public void tearDown() {
    StationServer.get(27026).setStatusPageBroken(false);
    controller.pause().stop().destroy();
  }

  private int rows() {
    RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    return adapter != null ? adapter.getItemCount() : 0;
  }

  @Test
  public void refresh_expands_the_list_again() throws Exception {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    managerBroadcasts.clear();

    assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
    MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    assertTrue(refresh.isActionViewExpanded());
    Host.pumpUntil(() -> !refresh.isActionViewExpanded());

    assertEquals(List.of("PLAYLIST_EXPANDED"), managerBroadcasts);
    assertEquals(5, rows());
  }

  @Test
  public void a_restart_within_a_day_loads_the_saved_list() throws Exception {
    controller.pause().stop();
    Host.pumpUntil(() -> Host.stoppedItself(Radio27026_PlaylistManager.class));
    managerBroadcasts.clear();

    controller.restart().resume();
    Host.pumpUntil(() -> !managerBroadcasts.isEmpty() && Host.stoppedItself(Radio27026_PlaylistManager.class));

    assertEquals(List.of("PLAYLIST_LOADED"), managerBroadcasts);
    assertEquals(5, rows());
  }

  /** After a failed status page the stream is not asked again: its info shows at once without the server's status. */
  @Test
  public void a_stream_whose_status_page_failed_is_not_asked_again() throws Exception {
    StationServer.get(27026).setStatusPageBroken(true);
    trackInfoOfTheLiveStream();
    assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    ShadowDialog.getLatestDialog().dismiss();
    StationServer.get(27026).setStatusPageBroken(false);

    trackInfoOfTheLiveStream();

    assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
  }

  private void trackInfoOfTheLiveStream() throws InterruptedException {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 2000);
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    list.findViewHolderForAdapterPosition(1).itemView.createContextMenu(menu);
    screen.showingTrackInfo = false;
    screen.onContextItemSelected(menu.getItem(0));
    Host.pumpUntil(() -> screen.showingTrackInfo);
    assertEquals("http://localhost:18026/stream", screen.lastBadHtml);
  }
}

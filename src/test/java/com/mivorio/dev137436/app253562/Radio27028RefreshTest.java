package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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

/** Job 5 of issue 8 on the expandable station Radio27028: refresh, and a restart within a day. */
@RunWith(RobolectricTestRunner.class)
public class Radio27028RefreshTest {

  private static final String BROADCAST = "com.mivorio.dev137436.app253562.Radio27028.PlaylistManager.broadcast.";

  private final android.app.Application context = RuntimeEnvironment.getApplication();
  /** The manager's broadcasts, by their last name part. */
  private final List<String> heard = new ArrayList<>();
  private final BroadcastReceiver listener = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent intent) {
      heard.add(intent.getAction().substring(BROADCAST.length()));
    }
  };
  private ActivityController<Radio27028> controller;

  @Before
  public void setUp() throws Exception {
    Host.startServers();
    Host.hostServices(AudioService.class, Radio27028_PlaylistManager.class);
    Host.service(AudioService.class);
    Host.registerStation(context, "Radio27028");
    IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_LOADED");
    filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(listener, filter);
  }

  @After
  public void tearDown() {
    // the receivers go: LocalBroadcastManager outlives the test
    LocalBroadcastManager.getInstance(context).unregisterReceiver(listener);
    controller.pause().stop().destroy();
  }

  @Test
  public void refreshExpandsTheStationAgain() throws Exception {
    Radio27028 screen = open().get();
    Playlist before = Host.service(AudioService.class).getPlaylist();
    heard.clear();
    shadowOf(screen.getMainLooper()).idleFor(Duration.ofMillis(50));
    MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);

    shadowOf(screen).clickMenuItem(R.id.refresh);
    assertTrue(refresh.isActionViewExpanded());
    Host.pumpUntil(() -> heard.contains("PLAYLIST_EXPANDED"));

    Playlist after = Host.service(AudioService.class).getPlaylist();
    assertNotSame(before, after);
    assertEquals(5, after.size());
    assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertFalse(refresh.isActionViewExpanded());
  }

  @Test
  public void aRestartWithinADayLoadsTheSavedList() throws Exception {
    ActivityController<Radio27028> first = open();
    assertEquals(PlaylistStatus.SAVED, Radio27028_PlaylistManager.readStatus(context));
    first.pause().stop().destroy();
    Host.pumpServices();
    heard.clear();

    ActivityController<Radio27028> second = open();

    assertEquals("[PLAYLIST_LOADED]", heard.toString());
    assertEquals(5, Host.service(AudioService.class).getPlaylist().size());
    assertEquals(5, ((RecyclerView) second.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  // Starts the screen and waits until it shows the station's five tracks and the manager has saved them.
  private ActivityController<Radio27028> open() throws Exception {
    controller = Robolectric.buildActivity(Radio27028.class).setup();
    Host.pumpUntil(() -> {
      RecyclerView.Adapter<?> adapter = ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
      return adapter != null && adapter.getItemCount() == 5
          && Radio27028_PlaylistManager.readStatus(context) == PlaylistStatus.SAVED;
    });
    return controller;
  }
}

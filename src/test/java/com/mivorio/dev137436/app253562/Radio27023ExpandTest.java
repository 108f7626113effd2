package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Radio27023's playlist link: refresh expands it again, a restart within a day loads the saved list. */
@RunWith(RobolectricTestRunner.class)
public class Radio27023ExpandTest {

  private ActivityController<Radio27023> controller;
  private Radio27023 screen;
  private AudioService audio;

  @Before
  public void open() throws Exception {
    Host.startServers();
    Host.registerStation(RuntimeEnvironment.getApplication(), "Radio27023");
    Host.hostServices(AudioService.class, Radio27023_PlaylistManager.class);
    audio = Host.service(AudioService.class);
    controller = Robolectric.buildActivity(Radio27023.class).setup();
    screen = controller.get();
    // no saved list yet: the load fails and the screen has the link expanded into its two streams
    Host.pumpUntil(() -> rows() == 5 && Radio27023_PlaylistManager.getStoredStatus(screen) == PlaylistStatus.SAVED);
    assertEquals("http://localhost:18023/stream2", audio.getPlaylist().getItem(4).uri);
  }

  @After
  public void close() {
    // its receivers go: LocalBroadcastManager outlives the test
    controller.pause().stop().destroy();
  }

  @Test
  public void refreshExpandsTheListAgain() throws Exception {
    Playlist before = audio.getPlaylist();
    shadowOf(screen).clickMenuItem(R.id.refresh);
    Host.pumpUntil(() -> audio.getPlaylist() != before && rows() == 5);
    assertEquals("http://localhost:18023/stream2", audio.getPlaylist().getItem(4).uri);
  }

  @Test
  public void restartWithinADayLoadsTheSavedList() throws Exception {
    audio.getPlaylist().getItem(0).title = "Saved jingle";
    controller.pause().stop();
    Host.pumpUntil(() -> Host.stoppedItself(Radio27023_PlaylistManager.class));
    assertEquals(PlaylistStatus.SAVED, Radio27023_PlaylistManager.getStoredStatus(screen));
    Playlist before = audio.getPlaylist();

    controller.restart().resume();
    Host.pumpUntil(() -> audio.getPlaylist() != before && rows() == 5);
    assertEquals("Saved jingle", rowTitle(0));
  }

  private int rows() {
    RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    return adapter != null ? adapter.getItemCount() : 0;
  }

  private String rowTitle(int position) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 1600);
    View row = list.findViewHolderForAdapterPosition(position).itemView;
    return ((TextView) row.findViewById(R.id.row_title)).getText().toString();
  }
}

package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radio27021's expandable list: the refresh action expands it again; a restart within a day loads the saved one. */
@RunWith(RobolectricTestRunner.class)
public class Radio27021PlaylistTest {

  private static final String MANAGER = "com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.";
  private static final List<String> EXPANDED =
      Arrays.asList("Station jingle", "Radio 27021 live", "Archive track", "More streams", "More streams");

  private final List<String> broadcasts = new ArrayList<>();
  private final List<ScreenDriver> opened = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent.getAction().substring((MANAGER + "broadcast.").length()));
    }
  };

  @Before
  public void setUp() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Host.startServers();
    Host.registerStation(app, "Radio27021");
    Host.hostServices(AudioService.class, Radio27021_PlaylistManager.class);
    Host.service(AudioService.class);
    IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
    filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  @After
  public void tearDown() {
    for (ScreenDriver driver : opened) driver.close();
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
  }

  private ScreenDriver open() throws Exception {
    ScreenDriver driver = new ScreenDriver("Radio27021");
    opened.add(driver);
    driver.open(EXPANDED.size());
    Host.pumpUntil(() -> Host.stoppedItself(Radio27021_PlaylistManager.class));
    return driver;
  }

  /** The actions the screen asked its playlist manager for. */
  private static List<String> managerActions() {
    List<String> actions = new ArrayList<>();
    for (Intent intent : Host.handedOn()) {
      if (intent.getAction().startsWith(MANAGER)) actions.add(intent.getAction().substring((MANAGER + "action.").length()));
    }
    return actions;
  }

  @Test
  public void refreshExpandsTheListAgain() throws Exception {
    ScreenDriver driver = open();
    Host.handedOn().clear();
    broadcasts.clear();

    driver.menu(R.id.refresh);
    Host.pumpUntil(() -> broadcasts.contains("PLAYLIST_EXPANDED"));
    assertEquals(Arrays.asList("EXPAND"), managerActions());
    assertEquals(EXPANDED, driver.rowTitles());
    assertFalse(shadowOf(driver.screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
  }

  @Test
  public void aRestartWithinADayLoadsTheSavedList() throws Exception {
    open().close();
    Host.pumpUntil(() -> Host.stoppedItself(Radio27021_PlaylistManager.class));
    Host.handedOn().clear();
    broadcasts.clear();

    ScreenDriver again = open();
    assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions());
    assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
    assertEquals(EXPANDED, again.rowTitles());
  }
}

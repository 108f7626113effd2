package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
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

/**
 * The expandable stations' job on each of their screens: refresh
 * expands the playlist link again through the screen's manager; a restart within a day loads the saved list.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandableStationsTest {

  @Parameters(name = "{0}")
  public static List<Object[]> screens() {
    return Arrays.asList(new Object[][] {{"Radio27018"}, {"Radio27021"}, {"Radio27023"}, {"Radio27026"}, {"Radio27028"}});
  }

  private final ScreenDriver driver;
  private final String manager;
  private final List<String> expanded;
  private Class<? extends Service> managerClass;
  private Host.Broadcasts heard;
  private AudioService audio;

  public ExpandableStationsTest(String station) {
    driver = new ScreenDriver(station);
    manager = "com.mivorio.dev137436.app253562." + station + ".PlaylistManager.";
    expanded = Arrays.asList(
        "Station jingle", "Radio " + driver.number + " live", "Archive track", "More streams", "More streams");
  }

  @Before
  public void setUp() throws Exception {
    Host.startServers();
    Host.registerStation(RuntimeEnvironment.getApplication(), driver.station);
    managerClass = Class.forName(ScreenDriver.class.getPackage().getName() + "." + driver.station + "_PlaylistManager")
        .asSubclass(Service.class);
    Host.hostServices(AudioService.class, managerClass);
    audio = Host.service(AudioService.class);
    heard = new Host.Broadcasts(manager + "broadcast.PLAYLIST_LOADED", manager + "broadcast.PLAYLIST_NOT_LOADED",
        manager + "broadcast.PLAYLIST_EXPANDED");
    // no saved list yet: the screen has its link expanded into the two streams and saved
    driver.open(expanded.size());
    managerDone();
    Host.handedOn().clear();
    heard.received.clear();
  }

  @After
  public void tearDown() throws Exception {
    managerDone(); // its late broadcasts would reach the next test's screen
    driver.close();
  }

  /** Waits until the manager has done all it was handed and its broadcasts are in. */
  private void managerDone() throws InterruptedException {
    Host.pumpUntil(() -> Host.stoppedItself(managerClass) && shadowOf(Looper.getMainLooper()).isIdle());
  }

  /** The actions the screen asked its manager for. */
  private List<String> managerActions() {
    List<String> actions = new ArrayList<>();
    for (Intent intent : Host.handedOn()) {
      if (intent.getAction().startsWith(manager)) actions.add(intent.getAction().substring((manager + "action.").length()));
    }
    return actions;
  }

  @Test
  public void refreshExpandsTheListAgain() throws Exception {
    Playlist before = audio.getPlaylist();

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the options menu is in
    assertTrue(shadowOf(driver.screen).clickMenuItem(R.id.refresh));
    MenuItem refresh = shadowOf(driver.screen).getOptionsMenu().findItem(R.id.refresh);
    assertTrue(refresh.isActionViewExpanded()); // the spinner, until the manager has expanded the list
    // the rows come from the screen's list task after the spinner stops
    Host.pumpUntil(() -> !refresh.isActionViewExpanded() && audio.getPlaylist() != before && driver.rowCount() == 5);
    managerDone();

    assertEquals(Arrays.asList("EXPAND"), managerActions());
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), heard.names(manager + "broadcast."));
    assertEquals(expanded, driver.rowTitles());
    assertEquals("http://localhost:" + (18000 + driver.number % 1000) + "/stream2",
        ((PlaylistAdapter) driver.list().getAdapter()).getItem(4).uri);
  }

  @Test
  public void aRestartWithinADayLoadsTheSavedList() throws Exception {
    Playlist before = audio.getPlaylist();
    before.getItem(0).title = "Saved jingle"; // the list the screen saves as it stops
    driver.controller.pause().stop();
    managerDone();
    Host.handedOn().clear();

    driver.controller.restart().resume();
    Host.pumpUntil(() -> !heard.received.isEmpty() && audio.getPlaylist() != before && driver.rowCount() == 5);
    managerDone();

    assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions());
    for (Intent intent : Host.handedOn()) {
      if (intent.getAction().equals(manager + "action.LOAD")) {
        assertEquals(86_400_000L,
            intent.getLongExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
      }
    }
    assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard.names(manager + "broadcast."));
    assertNotSame(before, audio.getPlaylist());
    List<String> saved = new ArrayList<>(expanded);
    saved.set(0, "Saved jingle");
    assertEquals(saved, driver.rowTitles());
  }
}
